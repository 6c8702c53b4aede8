package com.draleria.shared.ui

import com.draleria.shared.model.Budget

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits nothing on failure, so collectors receive no replacement budgets list.
 */
internal class BudgetsFlowErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<List<Budget>>,
        cause: Throwable,
    ) {
        // Errors from the budgets flow are ignored.
    }
}
