/*
 * Holds one supplier's identity, contact and tax details plus a discount percentage as read-only
 * values.
 */
package com.draleria.shared.model

/**
 * Every field has a default, so Supplier() builds an empty record with a zero discount.
 */
data class Supplier(
    val id: String = "",
    val name: String = "",
    val taxId: String = "",
    val phone: String = "",
    val email: String = "",
    val contactPerson: String = "",
    val address: String = "",
    val notes: String = "",
    val discountPercent: Double = 0.0
)
