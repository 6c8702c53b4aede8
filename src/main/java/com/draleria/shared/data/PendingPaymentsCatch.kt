package com.draleria.shared.data

import com.draleria.shared.model.BudgetExtra
import kotlinx.coroutines.flow.FlowCollector

/** Emits an empty list when the upstream flow fails. */
internal class PendingPaymentsCatch : suspend (FlowCollector<List<BudgetExtra>>, Throwable) -> Unit {
    /**
     * The cause is ignored, so a failure looks the same as an empty result.
     */
    override suspend fun invoke(collector: FlowCollector<List<BudgetExtra>>, cause: Throwable) {
        collector.emit(emptyList())
    }
}
