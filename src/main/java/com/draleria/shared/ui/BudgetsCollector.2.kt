package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

class BudgetsCollector(
    private val liveBudgetsState: MutableState<List<Budget>>
) : FlowCollector<List<Budget>> {
    /**
     * Each emission replaces the whole list; nothing is merged with earlier values.
     */
    override suspend fun emit(value: List<Budget>) {
        liveBudgetsState.value = value
    }
}
