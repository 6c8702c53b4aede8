package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorkCrew
import kotlinx.coroutines.flow.FlowCollector

// Falls back to an empty crew list when the source flow fails.
internal class PersonalFichajesCrewsCatch {
    /**
     * The error is swallowed; collectors get an empty crew list instead of an exception.
     */
    suspend fun invoke(collector: FlowCollector<List<OfficeWorkCrew>>, e: Throwable) {
        collector.emit(emptyList())
    }
}
