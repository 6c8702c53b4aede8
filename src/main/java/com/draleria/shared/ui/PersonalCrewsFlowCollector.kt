/*
 * Collects crew lists into Compose state, where each emitted list replaces the previous one, so
 * readers of the state see the latest emission.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorkCrew
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalCrewsFlowCollector(
    private val crewsState: MutableState<List<OfficeWorkCrew>>,
) : FlowCollector<List<OfficeWorkCrew>> {
    override suspend fun emit(value: List<OfficeWorkCrew>) {
        crewsState.value = value
    }
}
