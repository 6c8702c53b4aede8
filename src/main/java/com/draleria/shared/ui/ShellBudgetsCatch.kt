/*
 * Handles a failed budgets flow by replacing the live list with an empty one, whatever the error.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

suspend fun shellBudgetsCatch(
    collector: FlowCollector<List<Budget>>,
    cause: Throwable,
    liveBudgetsState: MutableState<List<Budget>>
) {
    liveBudgetsState.value = emptyList()
}
