/*
 * Turns each query snapshot from upstream into one pair of the budget id and that snapshot's
 * summed amounts.
 */
package com.draleria.shared.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PaidTotalsFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val budgetId: String,
) : Flow<Pair<String, Double>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Double>>) {
        // Each call to collect starts its own upstream collection.
        upstream.collect(PaidTotalsMapCollector(collector, budgetId))
    }
}
