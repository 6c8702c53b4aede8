/*
 * Copies each appointment list a flow emits into Compose state; one collector only replaces the
 * list, while the other also ends loading and clears the error text.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.VisitAppointment
import kotlinx.coroutines.flow.FlowCollector

internal class AppointmentsCollector(
    private val appointmentsState: MutableState<List<VisitAppointment>>
) : FlowCollector<List<VisitAppointment>> {
    override suspend fun emit(value: List<VisitAppointment>) {
        appointmentsState.value = value
    }
}

/**
 * FlowCollector como clase (no lambda): kotlinx.coroutines.flow.collect acepta un objeto FlowCollector<T>.
 */
internal class VisitAppointmentsCollector(
    private val appointments: MutableState<List<VisitAppointment>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>
) : FlowCollector<List<VisitAppointment>> {
    /**
     * Each successful emission, even an empty list, ends loading and erases any earlier error, so
     * a retry that succeeds leaves the error view.
     */
    override suspend fun emit(value: List<VisitAppointment>) {
        appointments.value = value
        loading.value = false
        error.value = null
    }
}
