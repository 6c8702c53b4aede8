package com.draleria.shared.ui

import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores cause, so a failure only shows up as an empty budget list.
 */
internal suspend fun FlowCollector<List<Budget>>.reportBudgetError(cause: Throwable) {
    emit(emptyList())
}
