/*
 * Adapts a flow of query snapshots into a flow of budget-extra lists by mapping each snapshot as
 * it arrives.
 */
package com.draleria.shared.data

import com.draleria.shared.model.BudgetExtra
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAllExtrasMapFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<BudgetExtra>> {
    override suspend fun collect(collector: FlowCollector<List<BudgetExtra>>) {
        // Each collect starts its own collection of the source.
        source.collect(ObserveAllExtrasMapCollector(collector))
    }
}
