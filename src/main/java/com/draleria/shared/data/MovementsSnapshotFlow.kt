/*
 * Adapts a flow of query snapshots into a flow of movement lists; each collect call collects the
 * source through a new MovementsSnapshotCollector wrapping the caller.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeStockMovement
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MovementsSnapshotFlow(private val source: Flow<QuerySnapshot>) :
    Flow<List<OfficeStockMovement>> {
  override suspend fun collect(collector: FlowCollector<List<OfficeStockMovement>>) {
    source.collect(MovementsSnapshotCollector(collector))
  }
}
