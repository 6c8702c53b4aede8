package com.draleria.shared.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sums the `amount` field of every document and emits the total paired with the budget id.
 */
class PaidTotalsMapCollector(
    private val downstream: FlowCollector<Pair<String, Double>>,
    private val budgetId: String,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        var sum = 0.0
        for (snap in value.documents) {
            // A missing or null amount adds 0.0, so an empty snapshot still emits budgetId paired
            // with 0.0.
            sum += snap.get<Double?>("amount") ?: 0.0
        }
        downstream.emit(budgetId to sum)
    }
}
