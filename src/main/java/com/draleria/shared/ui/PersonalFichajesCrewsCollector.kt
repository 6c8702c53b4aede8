/*
 * Writes every crew list the collected flow emits into the Compose state, so the latest emission
 * replaces the held list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorkCrew
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalFichajesCrewsCollector(private val state: MutableState<List<OfficeWorkCrew>>) : FlowCollector<List<OfficeWorkCrew>> {
    override suspend fun emit(value: List<OfficeWorkCrew>) { state.value = value }
}
