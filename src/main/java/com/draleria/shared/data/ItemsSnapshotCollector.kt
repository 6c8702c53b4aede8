package com.draleria.shared.data

import com.draleria.shared.model.OfficeStockItem
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ItemsSnapshotCollector<T>(private val downstream: FlowCollector<List<OfficeStockItem>>) : FlowCollector<T> {
  override suspend fun emit(`value`: T) {
    // List order is the query's, by name ascending; there is no client re-sort.
    val items = (`value` as QuerySnapshot).documents.map { doc -> doc.toOfficeStockItem() }
    downstream.emit(items)
  }
}
