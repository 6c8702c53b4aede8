package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorker
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted list replaces the whole state value, so Compose readers of workersState recompose
 * with it.
 */
private class PersonalWorkersFlowCollector(
    private val workersState: MutableState<List<OfficeWorker>>,
) : FlowCollector<List<OfficeWorker>> {
    override suspend fun emit(value: List<OfficeWorker>) {
        workersState.value = value
    }
}
