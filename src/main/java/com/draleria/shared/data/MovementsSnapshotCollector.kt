/*
 * Converts every incoming query snapshot into a list of stock movements, keeping the snapshot's
 * document order, and forwards that list to the wrapped collector once per snapshot.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeStockMovement
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class MovementsSnapshotCollector(private val downstream: FlowCollector<List<OfficeStockMovement>>) :
    FlowCollector<QuerySnapshot> {
  override suspend fun emit(value: QuerySnapshot) {
    val movements = value.documents.map { doc -> doc.toOfficeStockMovement()
        }
    downstream.emit(movements)
  }
}
