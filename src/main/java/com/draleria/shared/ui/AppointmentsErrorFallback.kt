/*
 * Handles a failed appointments flow by emitting one empty list to the given collector, whatever
 * the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.VisitAppointment
import kotlinx.coroutines.flow.FlowCollector

internal class AppointmentsErrorFallback {
    suspend operator fun invoke(
        collector: FlowCollector<List<VisitAppointment>>,
        cause: Throwable
    ) {
        collector.emit(emptyList())
    }
}
