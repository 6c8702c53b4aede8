package com.draleria.shared.data

import kotlinx.coroutines.flow.FlowCollector

// Falls back to a zero paid total for the budget when its flow fails.
internal class PaidTotalsFlowCatch(
    private val budgetId: String,
) {
    /**
     * Keeps the budget id, so the pair still keys this budget with 0.0.
     */
    suspend operator fun FlowCollector<Pair<String, Double>>.invoke(cause: Throwable) {
        emit(budgetId to 0.0)
    }
}
