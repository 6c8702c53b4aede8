package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget

internal class BudgetRowSelectAction(
    private val budget: Budget,
    private val creatingDelegate: MutableState<Boolean>,
    private val showPaymentsDelegate: MutableState<Boolean>,
    private val showBillingDelegate: MutableState<Boolean>,
    private val showSitePlanDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<Budget?>,
) : () -> Unit {
    /**
     * Leaves creation mode and closes the payments, billing and site plan panels before selecting,
     * so none stays open for the new budget.
     */
    override fun invoke() {
        creatingDelegate.value = false
        showPaymentsDelegate.value = false
        showBillingDelegate.value = false
        showSitePlanDelegate.value = false
        selectedDelegate.value = budget
    }
}
