/*
 * Writes a new default quantity override onto the pending catalog item through the repository,
 * with a null override passed on as given. Only a failure is reported through onMessage, and
 * success stays silent.
 */
package com.draleria.shared.ui

import com.draleria.shared.data.OfficeCatalogRepository

internal class CatalogQtyOverrideUpdate(
    private val catalogRepo: OfficeCatalogRepository,
    private val pending: PendingCatalogQty,
    private val override: Double?,
    private val onMessage: (String) -> Unit,
) {
    suspend fun run() {
        catalogRepo.updateItem(
            pending.item.copy(defaultQuantityOverride = override),
        ).onFailure { e -> onMessage(e.message ?: "No se pudo guardar la cantidad en el catálogo.") }
    }
}
