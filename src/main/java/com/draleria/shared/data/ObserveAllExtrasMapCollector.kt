/*
 * Converts every document of each incoming query snapshot into a budget extra and emits the
 * resulting list downstream.
 */
package com.draleria.shared.data

import com.draleria.shared.model.BudgetExtra
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveAllExtrasMapCollector(
    private val downstream: FlowCollector<List<BudgetExtra>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Document order is kept, and an empty snapshot emits an empty list.
        val extras = value.documents.map { doc -> doc.toBudgetExtra() }
        downstream.emit(extras)
    }
}
