package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorker
import kotlinx.coroutines.flow.FlowCollector

/**
 * The cause is ignored, so any upstream failure shows as an empty worker list.
 */
private suspend fun FlowCollector<List<OfficeWorker>>.emitEmptyWorkersOnError(cause: Throwable) {
    emit(emptyList())
}
