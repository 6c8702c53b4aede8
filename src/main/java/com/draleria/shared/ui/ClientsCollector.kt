package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Client
import kotlinx.coroutines.flow.FlowCollector

internal class ClientsCollector(
    private val clientsState: MutableState<List<Client>>,
    private val loadingState: MutableState<Boolean>,
    private val selectedClientIdState: MutableState<String?>,
) : FlowCollector<List<Client>> {
    override suspend fun emit(value: List<Client>) {
        // Each emission replaces the whole list and ends loading. An earlier error is left as it
        // was, and a null selection is never changed here.
        clientsState.value = value
        loadingState.value = false
        // Drop the selection when the selected client is no longer in the list
        if (selectedClientIdState.value != null &&
            value.none { it.id == selectedClientIdState.value }) {
            selectedClientIdState.value = null
        }
    }
}

internal class HomeClientsCollector(
    private val clientsState: MutableState<List<Client>>,
    private val clientsCountState: MutableState<Int>
) : FlowCollector<List<Client>> {
    /**
     * The count follows the list size, so an empty list sets it to zero.
     */
    override suspend fun emit(value: List<Client>) {
        clientsState.value = value
        clientsCountState.value = value.size
    }
}

/**
 * Only replaces the list. Unlike VisitAppointmentsCollector, it tracks no loading or error state.
 */
internal class VisitClientsCollector(
    private val clients: MutableState<List<Client>>
) : FlowCollector<List<Client>> {
    override suspend fun emit(value: List<Client>) {
        clients.value = value
    }
}
