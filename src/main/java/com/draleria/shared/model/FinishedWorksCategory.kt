/*
 * Holds the stored keys for finished-work categories and turns each one into a Spanish heading.
 */
package com.draleria.shared.model

object FinishedWorksCategory {
    const val PENDING_PAYMENT = "pending_payment"
    const val PENDING_INVOICE = "pending_invoice"
    const val INVOICED = "invoiced"

    /**
     * Any unknown key comes back unchanged.
     */
    fun label(category: String): String = when (category) {
        PENDING_PAYMENT -> "Pendientes de cobro"
        PENDING_INVOICE -> "Pendientes de facturar"
        INVOICED -> "Facturados"
        else -> category
    }
}
