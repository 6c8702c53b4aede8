/*
 * Holds one stock movement of an office item; type takes an OfficeStockMovementType code and
 * defaults to IN.
 */
package com.draleria.shared.model

data class OfficeStockMovement(
    val id: String = "",
    val itemId: String = "",
    val type: String = OfficeStockMovementType.IN,
    val quantity: Double = 0.0,
    val budgetTitle: String = "",
    val clientName: String = "",
    val note: String = "",
    val createdAtMillis: Long = 0,
)
