/*
 * When the presence flow fails, emits one empty list to the given collector, whatever the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeOnSitePresence
import kotlinx.coroutines.flow.FlowCollector

internal class LivePresenceErrorFallback {
    suspend operator fun invoke(
        collector: FlowCollector<List<OfficeOnSitePresence>>,
        cause: Throwable
    ) {
        collector.emit(emptyList())
    }
}
