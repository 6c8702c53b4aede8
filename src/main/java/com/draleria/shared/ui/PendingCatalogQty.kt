/*
 * Holds a catalog item, an optional pack tier and a partida id together.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.CatalogItem
import com.draleria.shared.model.CatalogPackTier

internal data class PendingCatalogQty(val item: CatalogItem, val packTier: CatalogPackTier?, val partidaId: String)
