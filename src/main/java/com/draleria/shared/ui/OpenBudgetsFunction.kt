package com.draleria.shared.ui

/**
 * Holds the state objects themselves rather than their values, so each call reads and writes
 * whatever the states hold at that moment.
 */
internal class OpenBudgetsFunction(
    private val budgetsStatusFilterDelegate: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdDelegate: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val finishedWorksCategoryDelegate: androidx.compose.runtime.MutableState<String?>,
    private val budgetsNavTickDelegate: androidx.compose.runtime.MutableState<Int>,
    private val sectionDelegate: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String?) -> Unit {
    /**
     * A null filter is passed to openBudgets unchanged.
     */
    override fun invoke(filter: String?) = openBudgets(
        budgetsStatusFilterDelegate,
        focusBudgetIdDelegate,
        openPaymentsDelegate,
        openBillingDelegate,
        finishedWorksCategoryDelegate,
        budgetsNavTickDelegate,
        sectionDelegate,
        filter,
    )
}
