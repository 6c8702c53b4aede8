/*
 * Adapts a per-worker content-type function to the index-based form by looking up items[index].
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorker

internal class WorkerItemContentType(
    private val contentType: (OfficeWorker) -> Any?,
    private val items: List<OfficeWorker>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
