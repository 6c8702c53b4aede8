/*
 * Emits one empty worker list in place of an error, ignoring the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorker
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<OfficeWorker>>.emitEmptyWorkersOnError(cause: Throwable) {
    emit(emptyList())
}
