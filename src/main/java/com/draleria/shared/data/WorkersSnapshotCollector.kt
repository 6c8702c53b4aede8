/*
 * Sits between a Firestore snapshot flow and its collector; sortedWith is stable, so workers whose
 * names tie keep their snapshot order.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeWorker
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

// Maps each snapshot to its workers, sorted by lowercase name
internal class WorkersSnapshotCollector(private val downstream: FlowCollector<List<OfficeWorker>>) : FlowCollector<QuerySnapshot> {
  override suspend fun emit(value: QuerySnapshot) {
    val workers = value.documents.map { doc -> doc.toOfficeWorker() }
    downstream.emit(workers.sortedWith(WorkerNameComparator()))
  }
}
