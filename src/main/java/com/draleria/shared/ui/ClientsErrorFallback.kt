/*
 * On a failed client flow, emits one empty list to the given collector, whatever the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Client
import kotlinx.coroutines.flow.FlowCollector

internal class ClientsErrorFallback {
    suspend operator fun invoke(collector: FlowCollector<List<Client>>, cause: Throwable) {
        collector.emit(emptyList())
    }
}
