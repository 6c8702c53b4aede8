package com.draleria.shared.ui

/** Card-click action: opens billing for the row's budget id. */
internal class BillingClickAction(
    private val onOpenBilling: (String) -> Unit,
    private val row: FinishedWorkRow,
) : () -> Unit {
    override fun invoke() {
        // Only the budget id is passed to the callback, not the row.
        onOpenBilling(row.budget.id)
    }
}
