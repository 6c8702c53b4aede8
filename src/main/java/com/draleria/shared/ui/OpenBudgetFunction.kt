/*
 * Bundles seven Compose state holders into a reusable (String) -> Unit callback that forwards a
 * budget id to openBudget.
 */
package com.draleria.shared.ui

internal class OpenBudgetFunction(
    private val budgetsStatusFilterState: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdState: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsState: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingState: androidx.compose.runtime.MutableState<Boolean>,
    private val finishedWorksCategoryState: androidx.compose.runtime.MutableState<String?>,
    private val budgetsNavTickState: androidx.compose.runtime.MutableState<Int>,
    private val sectionState: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String) -> Unit {
    /**
     * Passes the holders themselves rather than their current values, so openBudget sees the live
     * state at call time. The expression body must yield Unit for this override to compile.
     */
    override fun invoke(budgetId: String) = openBudget(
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
