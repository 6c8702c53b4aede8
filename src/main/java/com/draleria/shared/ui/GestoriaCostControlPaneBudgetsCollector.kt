/*
 * Pushes each budget list emitted by a flow into a Compose mutable state, replacing the previous
 * list wholesale.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class GestoriaCostControlPaneBudgetsCollector(
    private val budgets: MutableState<List<Budget>>,
) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) {
        budgets.value = value
    }
}
