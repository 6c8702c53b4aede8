package com.draleria.shared.ui

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetExtra

/**
 * Combine lambda body: builds one row per finished budget from the paid
 * totals and the summed extras.
 */
internal class FinishedWorkRowBuilder(private val finished: List<Budget>) {
    suspend fun build(paid: Map<String, Double>, extras: List<BudgetExtra>): List<FinishedWorkRow> {
        // Budgets missing from `paid` or from the extras count as 0.
        val extrasByBudget = extras.groupBy { it.parentBudgetId }
            .mapValues { (_, list) -> list.sumOf { it.amount } }
        // Rows follow the order of finished. Extras for other budget ids are ignored. For example,
        // extras of 10 and 5 on budget A give 15.0.
        return finished.map { b ->
            FinishedWorkRow(
                b,
                extrasByBudget[b.id] ?: 0.0,
                paid[b.id] ?: 0.0,
            )
        }
    }
}
