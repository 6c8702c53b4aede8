package com.draleria.shared.ui

import com.draleria.shared.model.VisitAppointment
import kotlinx.coroutines.flow.FlowCollector

/**
 * The signature matches a Flow catch block: the collector, then the cause.
 */
internal class ClientsPaneVisitsErrorHandler {
    // Flow errors are ignored; the visits list keeps its last value.
    suspend operator fun invoke(collector: FlowCollector<List<VisitAppointment>>, cause: Throwable) {
    }
}
