package com.draleria.shared.ui

/** Card-click action: opens payments for the row's budget id. */
internal class PaymentsClickAction(
    private val onOpenPayments: (String) -> Unit,
    private val row: FinishedWorkRow,
) : () -> Unit {
    override fun invoke() {
        // Only the budget id is passed to the callback, not the row.
        onOpenPayments(row.budget.id)
    }
}
