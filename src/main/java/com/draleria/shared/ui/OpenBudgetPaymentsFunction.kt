/*
 * Bundles seven Compose state holders into a reusable (String) -> Unit callback that forwards a
 * budget id to openBudgetPayments.
 */
package com.draleria.shared.ui

internal class OpenBudgetPaymentsFunction(
    private val budgetsStatusFilterState: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdState: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsState: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingState: androidx.compose.runtime.MutableState<Boolean>,
    private val finishedWorksCategoryState: androidx.compose.runtime.MutableState<String?>,
    private val budgetsNavTickState: androidx.compose.runtime.MutableState<Int>,
    private val sectionState: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String) -> Unit {
    /**
     * The holders go through as objects, not snapshots of their values, so openBudgetPayments acts
     * on whatever state exists when the callback fires.
     */
    override fun invoke(budgetId: String) = openBudgetPayments(
        budgetsStatusFilterState,
        focusBudgetIdState,
        openPaymentsState,
        openBillingState,
        finishedWorksCategoryState,
        budgetsNavTickState,
        sectionState,
        budgetId,
    )
}
