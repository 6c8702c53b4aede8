package com.draleria.shared.ui

/**
 * Holds the state objects rather than their values, so each call acts on current state. It is
 * callable wherever a (String) -> Unit is expected.
 */
internal class OpenBudgetFunction(
    private val budgetsStatusFilterDelegate: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdDelegate: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val finishedWorksCategoryDelegate: androidx.compose.runtime.MutableState<String?>,
    private val budgetsNavTickDelegate: androidx.compose.runtime.MutableState<Int>,
    private val sectionDelegate: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String) -> Unit {
    /**
     * Passes the same seven states as OpenBudgetsFunction, plus the given budget id.
     */
    override fun invoke(budgetId: String) = openBudget(
        budgetsStatusFilterDelegate,
        focusBudgetIdDelegate,
        openPaymentsDelegate,
        openBillingDelegate,
        finishedWorksCategoryDelegate,
        budgetsNavTickDelegate,
        sectionDelegate,
        budgetId,
    )
}
