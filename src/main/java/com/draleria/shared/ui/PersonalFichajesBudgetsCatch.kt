package com.draleria.shared.ui

import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

// Falls back to an empty budget list when the source flow fails.
internal class PersonalFichajesBudgetsCatch {
    /**
     * The error is swallowed; collectors get an empty budget list instead.
     */
    suspend fun invoke(collector: FlowCollector<List<Budget>>, e: Throwable) {
        collector.emit(emptyList())
    }
}
