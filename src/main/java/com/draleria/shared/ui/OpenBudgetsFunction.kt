/*
 * Bundles seven Compose state holders into a (String?) -> Unit callback that forwards an optional
 * filter to openBudgets.
 */
package com.draleria.shared.ui

internal class OpenBudgetsFunction(
    private val budgetsStatusFilterState: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdState: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsState: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingState: androidx.compose.runtime.MutableState<Boolean>,
    private val finishedWorksCategoryState: androidx.compose.runtime.MutableState<String?>,
    private val budgetsNavTickState: androidx.compose.runtime.MutableState<Int>,
    private val sectionState: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String?) -> Unit {
    /**
     * A null filter is passed through unchanged, since the parameter is nullable. The holders go
     * as live objects, so openBudgets sees state current at call time.
     */
    override fun invoke(filter: String?) = openBudgets(
        budgetsStatusFilterState,
        focusBudgetIdState,
        openPaymentsState,
        openBillingState,
        finishedWorksCategoryState,
        budgetsNavTickState,
        sectionState,
        filter,
    )
}
