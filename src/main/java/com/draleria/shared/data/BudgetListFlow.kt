/*
 * Adapts a stream of Firestore query snapshots into a stream of budget lists.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BudgetListFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<Budget>> {
    override suspend fun collect(collector: FlowCollector<List<Budget>>) {
        // Each collect of this flow starts a fresh collection of source.
        source.collect { snapshot -> collector.emit(snapshot.documents.map { it.toBudget() }) }
    }
}
