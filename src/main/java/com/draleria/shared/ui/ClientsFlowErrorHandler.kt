package com.draleria.shared.ui

import com.draleria.shared.model.Client

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits nothing on failure, so collectors receive no replacement clients list.
 */
internal class ClientsFlowErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<List<Client>>,
        cause: Throwable,
    ) {
        // Errors from the clients flow are ignored.
    }
}
