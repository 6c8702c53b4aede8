/*
 * Turns a per-worker key function into an index-based one using items[index].
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorker

internal class WorkerItemKey(
    private val key: (OfficeWorker) -> Any,
    private val items: List<OfficeWorker>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
