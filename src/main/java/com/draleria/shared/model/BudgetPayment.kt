package com.draleria.shared.model

/**
 * Cobros/historial de importes asociados a un presupuesto.
 */
data class BudgetPayment(
    val id: String = "",
    val budgetId: String = "",
    val type: String = BudgetPaymentType.A_CUENTA,
    val amount: Double = 0.0,
    val paidAtMillis: Long = 0L,
    val note: String = ""
)
