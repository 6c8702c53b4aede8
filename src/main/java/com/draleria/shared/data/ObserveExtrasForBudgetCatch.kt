package com.draleria.shared.data

import kotlinx.coroutines.flow.FlowCollector

// Falls back to a zero total when the upstream flow fails.
internal class ObserveExtrasForBudgetCatch {
    /**
     * The cause is not inspected, so every failure emits the same 0.0.
     */
    suspend operator fun FlowCollector<Double>.invoke(cause: Throwable) {
        emit(0.0)
    }
}
