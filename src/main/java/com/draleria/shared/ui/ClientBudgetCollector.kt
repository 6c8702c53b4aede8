/*
 * Resolves the client of a given budget from each emitted client list and writes it to a Compose
 * state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import com.draleria.shared.model.Client
import kotlinx.coroutines.flow.FlowCollector

internal class ClientBudgetCollector(
    private val budget: Budget,
    private val clientState: MutableState<Client?>,
) : FlowCollector<List<Client>> {
    override suspend fun emit(value: List<Client>) {
        // No matching id sets the state to null.
        clientState.value = value.firstOrNull { it.id == budget.clientId }
    }
}
