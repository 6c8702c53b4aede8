/*
 * Flow collector that writes each emitted worker list into the workers state, replacing the
 * previous list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorker
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalWorkersCollector(
    private val workers: MutableState<List<OfficeWorker>>,
) : FlowCollector<List<OfficeWorker>> {
    override suspend fun emit(value: List<OfficeWorker>) {
        workers.value = value
    }
}
