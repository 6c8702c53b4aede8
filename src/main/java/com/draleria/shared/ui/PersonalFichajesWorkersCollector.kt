/*
 * Copies every emitted worker list into the given Compose state as is, replacing the previous one;
 * nothing else changes.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorker
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalFichajesWorkersCollector(
    private val workersState: MutableState<List<OfficeWorker>>
) : FlowCollector<List<OfficeWorker>> {
    override suspend fun emit(value: List<OfficeWorker>) {
        workersState.value = value
    }
}
