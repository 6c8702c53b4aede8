package com.draleria.shared.model

/**
 * Alerta de una obra pendiente de facturar.
 */
data class PendingInvoiceAlert(
    val budgetId: String,
    val title: String,
    val clientName: String,
    val totalAmount: Double
)
