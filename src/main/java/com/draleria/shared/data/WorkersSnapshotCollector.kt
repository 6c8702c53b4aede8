package com.draleria.shared.data

import com.draleria.shared.model.OfficeWorker
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

// Maps each snapshot to its workers, sorted by lowercase name
internal class WorkersSnapshotCollector<T>(private val downstream: FlowCollector<List<OfficeWorker>>) : FlowCollector<T> {
  override suspend fun emit(`value`: T) {
    // The cast throws ClassCastException if the source emits anything but a QuerySnapshot; T only
    // serves to fit FlowCollector.
    val documents = (`value` as QuerySnapshot).documents
    val workers = documents.map { doc -> doc.toOfficeWorker() }
    // Sorted here on the client, so the query order does not matter.
    val sortedWorkers = workers.sortedWith(WorkerNameComparator())
    downstream.emit(sortedWorkers)
  }
}
