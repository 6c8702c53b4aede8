/*
 * Streams the repository's budgets into a Compose state, suspending the caller until the flow
 * ends.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.catch

internal suspend fun loadBudgets(
    budgetRepo: OfficeBudgetRepository,
    budgets: MutableState<List<Budget>>
) {
    // catch precedes collect, so only errors from the repository flow reach
    // emitEmptyBudgetsOnError.
    budgetRepo.observeBudgets()
        .catch { cause -> emitEmptyBudgetsOnError(cause) }
        .collect(GestoriaCostControlPaneBudgetsCollector(budgets))
}
