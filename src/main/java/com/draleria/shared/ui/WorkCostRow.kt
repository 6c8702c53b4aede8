package com.draleria.shared.ui

/**
 * Coste real de un trabajo: lo presupuestado en materiales frente al gasto real en facturas.
 */
internal data class WorkCostRow(
    val budgetId: String,
    val clientName: String,
    val title: String,
    val budgetTotal: Double,
    val materialsBudgeted: Double,
    val invoicesTotal: Double,
    val invoiceCount: Int,
    val finished: Boolean
) {
    /**
     * Positive when invoices exceed budgeted materials: 1200 invoiced against 1000 budgeted gives
     * 200.
     */
    val delta get() = invoicesTotal - materialsBudgeted
}
