/*
 * Maps each query snapshot from upstream to the budget's payments, newest first, via
 * PaymentsMapCollector.
 */
package com.draleria.shared.data

import com.draleria.shared.model.BudgetPayment
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PaymentsFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val budgetId: String,
) : Flow<List<BudgetPayment>> {
    override suspend fun collect(collector: FlowCollector<List<BudgetPayment>>) {
        // Each upstream snapshot yields one list, empty if it has no documents.
        upstream.collect(PaymentsMapCollector(collector, budgetId))
    }
}
