/*
 * Converts every snapshot document into a BudgetPayment for this budget, sorts newest first, and
 * emits the list.
 */
package com.draleria.shared.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector
import com.draleria.shared.model.BudgetPayment

class PaymentsMapCollector(
    private val downstream: FlowCollector<List<BudgetPayment>>,
    private val budgetId: String,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // sortedWith is stable, so payments with equal paidAtMillis keep document order.
        val sorted = value.documents
            .map { it.toBudgetPayment(budgetId) }
            .sortedWith(PaymentsByPaidAtComparator())
        downstream.emit(sorted)
    }
}
