/*
 * Feeds Firestore query snapshots to a downstream collector of supplier lists.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Supplier
import kotlinx.coroutines.flow.FlowCollector
import dev.gitlive.firebase.firestore.QuerySnapshot

internal class ObserveSuppliersCollector(
    private val collector: FlowCollector<List<Supplier>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // One list per snapshot, in document order; a snapshot without documents yields an empty
        // list.
        collector.emit(value.documents.map { doc -> doc.toSupplier() })
    }
}
