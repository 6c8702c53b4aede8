/*
 * Tracks one budget across emitted lists by id, storing its latest copy in a Compose state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class BudgetLiveCollector(
    private val budget: Budget,
    private val liveBudget: MutableState<Budget?>,
) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) {
        // Lists lacking that id keep the old value.
        value.firstOrNull { it.id == budget.id }?.let { liveBudget.value = it }
    }
}
