package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream error handler: records the error message, stops loading and
 * emits an empty budget list.
 */
internal class FinishedWorksCatchHandler(
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend fun handle(collector: FlowCollector<List<Budget>>, e: Throwable) {
        // A throwable with no message leaves errorState null, which is also the value the
        // collector uses for no error.
        errorState.value = e.message
        loadingState.value = false
        // The empty list lets downstream show no rows instead of failing on the error.
        collector.emit(emptyList<Budget>())
    }
}
