/*
 * Turns a per-row content-type function into an index lookup over a fixed list of rows.
 */
package com.draleria.shared.ui

import com.draleria.shared.data.OfficePlanCatalogRow

internal class CatalogDesktopPaneContentTypeAt(
    private val contentType: (OfficePlanCatalogRow) -> Any?,
    private val items: List<OfficePlanCatalogRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
