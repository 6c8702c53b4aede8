package com.draleria.shared.ui

import com.draleria.shared.model.BudgetExtra
import kotlinx.coroutines.flow.FlowCollector

/**
 * Extras-upstream error handler: falls back to an empty extras list.
 */
internal class FinishedWorksExtrasCatchHandler {
    suspend fun handle(collector: FlowCollector<List<BudgetExtra>>, e: Throwable) {
        // The error is dropped, so rows still build with every budget's extras counted as 0.
        collector.emit(emptyList<BudgetExtra>())
    }
}
