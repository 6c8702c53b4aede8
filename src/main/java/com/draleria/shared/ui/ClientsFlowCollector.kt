/*
 * Copies each emitted client list into a Compose state, replacing the previous list whole so
 * readers see the latest emission.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.model.Client

import kotlinx.coroutines.flow.FlowCollector

internal class ClientsFlowCollector(
    private val clientsState: MutableState<List<Client>>,
) : FlowCollector<List<Client>> {
    override suspend fun emit(value: List<Client>) {
        clientsState.value = value
    }
}
