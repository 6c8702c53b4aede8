/*
 * Click action for one budget row: invoking it turns off all four flags it holds, then stores its
 * budget as the selection.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget

internal class BudgetRowSelectAction(
    private val budget: Budget,
    private val creatingState: MutableState<Boolean>,
    private val showPaymentsState: MutableState<Boolean>,
    private val showBillingState: MutableState<Boolean>,
    private val showSitePlanState: MutableState<Boolean>,
    private val selectedState: MutableState<Budget?>,
) : () -> Unit {
    override fun invoke() {
        // BudgetsItemContent highlights a row only while creatingState is false, so this reset is
        // needed for the click to show.
        creatingState.value = false
        showPaymentsState.value = false
        showBillingState.value = false
        showSitePlanState.value = false
        selectedState.value = budget
    }
}
