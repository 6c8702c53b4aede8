/*
 * Feeds Firestore query snapshots to a downstream collector of invoice lists.
 */
package com.draleria.shared.data

import com.draleria.shared.model.SupplierInvoice
import kotlinx.coroutines.flow.FlowCollector
import dev.gitlive.firebase.firestore.QuerySnapshot

internal class ObserveInvoicesCollector(
    private val collector: FlowCollector<List<SupplierInvoice>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Every snapshot emits one list in document order, empty when the snapshot has no
        // documents.
        collector.emit(value.documents.map { doc -> doc.toSupplierInvoice() })
    }
}
