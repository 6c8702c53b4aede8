package com.draleria.shared.ui

/**
 * Takes only five of the states; the status filter and nav tick are never passed to
 * openFinishedWorks.
 */
internal class OpenFinishedWorksFunction(
    private val finishedWorksCategoryDelegate: androidx.compose.runtime.MutableState<String?>,
    private val focusBudgetIdDelegate: androidx.compose.runtime.MutableState<String?>,
    private val openPaymentsDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val openBillingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val sectionDelegate: androidx.compose.runtime.MutableState<OfficeSection>,
) : (String) -> Unit {
    /**
     * Argument order here differs from the constructor's.
     */
    override fun invoke(category: String) = openFinishedWorks(
        finishedWorksCategoryDelegate,
        focusBudgetIdDelegate,
        openPaymentsDelegate,
        openBillingDelegate,
        sectionDelegate,
        category,
    )
}
