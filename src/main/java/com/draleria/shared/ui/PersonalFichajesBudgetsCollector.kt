/*
 * Writes every budget list the collected flow emits into the Compose state, replacing the previous
 * list outright.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalFichajesBudgetsCollector(private val state: MutableState<List<Budget>>) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) { state.value = value }
}
