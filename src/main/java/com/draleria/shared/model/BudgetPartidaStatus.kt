/*
 * Defines three status strings and maps them to Spanish labels.
 */
package com.draleria.shared.model

object BudgetPartidaStatus {
    const val OPEN = "open"
    /** Pendiente de cobro. */
    const val PENDING_PAYMENT = "pending_payment"
    const val PAID = "paid"

    /**
     * Unrecognised values are returned unchanged as their own label.
     */
    fun label(status: String): String = when (status) {
        PENDING_PAYMENT -> "Pendiente de cobro"
        PAID -> "Cobrada"
        OPEN -> "En curso"
        else -> status
    }
}
