/*
 * Copies budget lists from a flow into Compose state: the list collector also ends loading and
 * clears the error, while the live collector only replaces its list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class BudgetsListCollector(
    private val allBudgetsState: MutableState<List<Budget>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) : FlowCollector<List<Budget>> {
    override suspend fun emit(budgets: List<Budget>) {
        allBudgetsState.value = budgets
        // An empty list still counts as loaded: loading turns off and the error clears.
        loadingState.value = false
        errorState.value = null
    }
}

class BudgetsCollector(
    private val liveBudgetsState: MutableState<List<Budget>>
) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) {
        liveBudgetsState.value = value
    }
}
