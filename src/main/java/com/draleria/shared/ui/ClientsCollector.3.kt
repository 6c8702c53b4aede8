package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Client
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only replaces the list. Unlike AppointmentsCollector, it tracks no loading or error state.
 */
internal class ClientsCollector(
    private val clients: MutableState<List<Client>>
) : FlowCollector<List<Client>> {
    override suspend fun emit(value: List<Client>) {
        clients.value = value
    }
}
