/*
 * Flow collector that writes each emitted budget list into the given Compose state, replacing the
 * previous list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class ClientsPaneBudgetsCollector(
    private val allBudgetsState: MutableState<List<Budget>>,
) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) {
        allBudgetsState.value = value
    }
}
