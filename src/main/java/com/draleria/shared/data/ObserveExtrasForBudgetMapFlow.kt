/*
 * Exposes one budget's extras total as a flow, recomputed for every list the source emits.
 */
package com.draleria.shared.data

import com.draleria.shared.model.BudgetExtra
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveExtrasForBudgetMapFlow(
    private val source: Flow<List<BudgetExtra>>,
    private val budgetId: String,
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        source.collect(ObserveExtrasForBudgetMapCollector(collector, budgetId))
    }
}
