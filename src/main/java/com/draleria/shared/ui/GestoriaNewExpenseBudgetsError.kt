/*
 * Turns a failed budget stream into one empty list and ignores the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<Budget>>.emitEmptyBudgets(cause: Throwable) {
    emit(emptyList())
}
