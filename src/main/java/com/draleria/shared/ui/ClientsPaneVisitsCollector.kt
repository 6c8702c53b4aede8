/*
 * Flow collector that writes each emitted visit appointment list into the given Compose state,
 * replacing the previous list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.VisitAppointment
import kotlinx.coroutines.flow.FlowCollector

internal class ClientsPaneVisitsCollector(
    private val allVisitsState: MutableState<List<VisitAppointment>>,
) : FlowCollector<List<VisitAppointment>> {
    override suspend fun emit(value: List<VisitAppointment>) {
        allVisitsState.value = value
    }
}
