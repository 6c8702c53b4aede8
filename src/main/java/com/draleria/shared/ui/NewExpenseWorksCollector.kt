/*
 * Passes each budget list to its setter with only budgets whose status is "accepted", ordered
 * newest start date first; a missing start date counts as 0.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class NewExpenseWorksCollector(
    private val setWorks: (List<Budget>) -> Unit
) : FlowCollector<List<Budget>> {

    override suspend fun emit(value: List<Budget>) {
        setWorks(
            value
                .filter { it.status == "accepted" }
                .sortedByDescending { it.startDateMillis ?: 0L }
        )
    }
}
