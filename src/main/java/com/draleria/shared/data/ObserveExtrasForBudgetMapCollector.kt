/*
 * Sums the amounts of extras whose parent budget matches budgetId and emits one total per incoming
 * list.
 */
package com.draleria.shared.data

import com.draleria.shared.model.BudgetExtra
import kotlinx.coroutines.flow.FlowCollector

class ObserveExtrasForBudgetMapCollector(
    private val downstream: FlowCollector<Double>,
    private val budgetId: String,
) : FlowCollector<List<BudgetExtra>> {
    override suspend fun emit(value: List<BudgetExtra>) {
        // With no matching extra this emits 0.0, and amounts 5.0 and 2.5 emit 7.5.
        downstream.emit(value.filter { it.parentBudgetId == budgetId }.sumOf { it.amount })
    }
}
