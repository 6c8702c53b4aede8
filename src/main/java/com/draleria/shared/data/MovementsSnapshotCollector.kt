package com.draleria.shared.data

import com.draleria.shared.model.OfficeStockMovement
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class MovementsSnapshotCollector<T>(private val downstream: FlowCollector<List<OfficeStockMovement>>) :
    FlowCollector<T> {
  override suspend fun emit(`value`: T) {
    // Keeps query order, newest first, with at most 40 entries from the limit.
    val movements = (`value` as QuerySnapshot).documents.map { doc -> doc.toOfficeStockMovement()
        }
    downstream.emit(movements)
  }
}
