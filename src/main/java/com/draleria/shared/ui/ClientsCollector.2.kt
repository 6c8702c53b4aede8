package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Client
import kotlinx.coroutines.flow.FlowCollector

internal class ClientsCollector(
    private val clientsState: MutableState<List<Client>>,
    private val clientsCountState: MutableState<Int>
) : FlowCollector<List<Client>> {
    /**
     * The count follows the list size, so an empty list sets it to zero.
     */
    override suspend fun emit(it: List<Client>) {
        clientsState.value = it
        clientsCountState.value = it.size
    }
}
