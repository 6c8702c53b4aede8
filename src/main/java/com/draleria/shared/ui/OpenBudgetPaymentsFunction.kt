package com.draleria.shared.ui

/**
 * Takes the same states, in the same order, as OpenBudgetFunction. Only the delegated function
 * differs.
 */
internal class OpenBudgetPaymentsFunction(
    private val budgetsStatusFilterDelegate: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdDelegate: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val finishedWorksCategoryDelegate: androidx.compose.runtime.MutableState<String?>,
    private val budgetsNavTickDelegate: androidx.compose.runtime.MutableState<Int>,
    private val sectionDelegate: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String) -> Unit {
    /**
     * Keep the argument order in line with openBudgetPayments, since most parameters share the
     * same type.
     */
    override fun invoke(budgetId: String) = openBudgetPayments(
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
