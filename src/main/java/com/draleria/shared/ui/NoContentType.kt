/*
 * Returns null for every worker, giving all list items one content type.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorker

internal object NoContentType : (OfficeWorker) -> Nothing? {
    override fun invoke(item: OfficeWorker): Nothing? = null
}
