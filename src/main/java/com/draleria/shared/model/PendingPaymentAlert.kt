package com.draleria.shared.model

/**
 * Alerta de una obra con importe pendiente de cobro.
 */
data class PendingPaymentAlert(
    val budgetId: String,
    val title: String,
    val clientName: String,
    val clientId: String = "",
    val phone: String = "",
    val pendienteCobro: Double,
    val budgetTotal: Double = 0.0,
    val extrasTotal: Double = 0.0
)
