/*
 * Bundles five Compose state holders into a (String) -> Unit callback that forwards a category to
 * openFinishedWorks.
 */
package com.draleria.shared.ui

internal class OpenFinishedWorksFunction(
    private val finishedWorksCategoryState: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdState: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsState: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingState: androidx.compose.runtime.MutableState<Boolean>,
    private val sectionState: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String) -> Unit {
    /**
     * Unlike the budget callbacks, this one carries no status filter or navigation tick holder, so
     * openFinishedWorks gets only these five.
     */
    override fun invoke(category: String) = openFinishedWorks(
        finishedWorksCategoryState,
        focusBudgetIdState,
        openPaymentsState,
        openBillingState,
        sectionState,
        category,
    )
}
