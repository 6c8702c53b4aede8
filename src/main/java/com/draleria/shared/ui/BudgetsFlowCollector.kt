/*
 * Copies each emitted budget list into a Compose state, replacing the previous list whole so
 * readers see the latest emission.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.model.Budget

import kotlinx.coroutines.flow.FlowCollector

internal class BudgetsFlowCollector(
    private val allBudgetsState: MutableState<List<Budget>>,
) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) {
        allBudgetsState.value = value
    }
}
