/*
 * Wraps openBilling as a callback that takes one argument. The seven states are captured once and
 * passed with each given id.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

/**
 * Builds a fresh lambda on each call, and the state arguments keep openBilling's parameter order.
 */
internal fun openBillingAction(
    budgetsStatusFilterState: MutableState<String?>,
    focusBudgetIdState: MutableState<String?>,
    openPaymentsState: MutableState<Boolean>,
    openBillingState: MutableState<Boolean>,
    finishedWorksCategoryState: MutableState<String?>,
    budgetsNavTickState: MutableState<Int>,
    sectionState: MutableState<OfficeSection>
): (String) -> Unit = { id ->
    openBilling(
        budgetsStatusFilterState,
        focusBudgetIdState,
        openPaymentsState,
        openBillingState,
        finishedWorksCategoryState,
        budgetsNavTickState,
        sectionState,
        id
    )
}
