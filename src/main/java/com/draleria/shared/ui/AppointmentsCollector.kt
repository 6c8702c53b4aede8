package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.VisitAppointment
import kotlinx.coroutines.flow.FlowCollector

internal class AppointmentsCollector(
    private val appointmentsState: MutableState<List<VisitAppointment>>
) : FlowCollector<List<VisitAppointment>> {
    /**
     * Each emission replaces the whole list; nothing is merged with earlier values.
     */
    override suspend fun emit(it: List<VisitAppointment>) {
        appointmentsState.value = it
    }
}
