/*
 * Adapts a flow of query snapshots into a flow of stock item lists: collecting it collects the
 * source through an ItemsSnapshotCollector that wraps the caller's collector.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeStockItem
import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ItemsSnapshotFlow(private val source: Flow<QuerySnapshot>) : Flow<List<OfficeStockItem>> {
  override suspend fun collect(collector: FlowCollector<List<OfficeStockItem>>) {
    source.collect(ItemsSnapshotCollector(collector))
  }
}
