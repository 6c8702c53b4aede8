package com.draleria.shared.data

/**
 * Equality covers all five fields, so needs differing only in categoryOrder are distinct.
 */
data class OfficePlanCatalogNeed(
    val priceKey: String,
    val kind: String,
    val unit: String,
    val category: String,
    val categoryOrder: Int,
)
