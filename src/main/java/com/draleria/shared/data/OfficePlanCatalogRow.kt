package com.draleria.shared.data

import com.draleria.shared.model.CatalogItem

/**
 * Equality compares item, category and categoryOrder together.
 */
data class OfficePlanCatalogRow(
    val item: CatalogItem,
    val category: String,
    val categoryOrder: Int,
)
