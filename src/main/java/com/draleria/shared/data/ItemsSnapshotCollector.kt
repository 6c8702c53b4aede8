/*
 * Converts every incoming Firestore query snapshot into a list of stock items, one per document in
 * snapshot order, and forwards it downstream.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeStockItem
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ItemsSnapshotCollector(private val downstream: FlowCollector<List<OfficeStockItem>>) : FlowCollector<QuerySnapshot> {
  override suspend fun emit(value: QuerySnapshot) {
    val items = value.documents.map { doc -> doc.toOfficeStockItem() }
    downstream.emit(items)
  }
}
