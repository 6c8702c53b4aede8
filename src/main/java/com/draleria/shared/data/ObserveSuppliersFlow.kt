/*
 * Exposes a Firestore snapshot flow as a flow of supplier lists.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Supplier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import dev.gitlive.firebase.firestore.QuerySnapshot

internal class ObserveSuppliersFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<Supplier>> {
    override suspend fun collect(collector: FlowCollector<List<Supplier>>) {
        // Each collect call runs the source again through a new ObserveSuppliersCollector, so
        // nothing persists between collections.
        source.collect(ObserveSuppliersCollector(collector))
    }
}
