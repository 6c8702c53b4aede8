package com.draleria.shared.ui

import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

/**
 * Unlike the client and payment handlers, collectors keep their last received list.
 */
internal suspend fun FlowCollector<List<Budget>>.handleBudgetsError(cause: Throwable) {
    // El error se ignora sin emitir ningun valor.
}
