package com.draleria.shared.ui

import com.draleria.shared.model.Client
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one empty list, so a VisitClientsCollector clears its clients.
 */
internal suspend fun emitEmptyClients(collector: FlowCollector<List<Client>>) {
    collector.emit(emptyList())
}
