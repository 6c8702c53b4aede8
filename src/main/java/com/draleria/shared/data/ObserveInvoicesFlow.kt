/*
 * Exposes a Firestore snapshot flow as a flow of invoice lists.
 */
package com.draleria.shared.data

import com.draleria.shared.model.SupplierInvoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import dev.gitlive.firebase.firestore.QuerySnapshot

internal class ObserveInvoicesFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<SupplierInvoice>> {
    override suspend fun collect(collector: FlowCollector<List<SupplierInvoice>>) {
        // Each collect call runs the source again through a fresh wrapper, so separate collectors
        // share no state.
        source.collect(ObserveInvoicesCollector(collector))
    }
}
