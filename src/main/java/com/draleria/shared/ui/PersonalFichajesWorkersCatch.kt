/*
 * On a worker-stream error, emits an empty list and drops the exception.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorker
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<OfficeWorker>>.personalFichajesWorkersCatch(e: Throwable) {
    emit(emptyList())
}
