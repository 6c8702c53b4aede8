/*
 * Adapts a flow of query snapshots into a flow of sorted worker lists by collecting the source
 * through a WorkersSnapshotCollector wrapping the caller.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeWorker
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WorkersSnapshotFlow(private val source: Flow<QuerySnapshot>) : Flow<List<OfficeWorker>> {
  override suspend fun collect(collector: FlowCollector<List<OfficeWorker>>) {
    source.collect(WorkersSnapshotCollector(collector))
  }
}
