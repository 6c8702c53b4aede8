package com.draleria.shared.ui

import com.draleria.shared.model.Budget

internal data class FinishedWorkRow(
    val budget: Budget,
    val extrasTotal: Double,
    val cobrado: Double,
) {
    val obraTotal: Double get() = budget.totalAmount + extrasTotal
    /**
     * Overpayment clamps to zero, so collecting more than the total never shows negative pending.
     */
    val pendienteCobro: Double get() = (obraTotal - cobrado).coerceAtLeast(0.0)

    // Remainders below one cent do not count as pending.
    val hasPendingPayment: Boolean get() = pendienteCobro > 0.009
}
