/*
 * Turns a per-row key function into an index lookup over a fixed list of rows.
 */
package com.draleria.shared.ui

import com.draleria.shared.data.OfficePlanCatalogRow

internal class CatalogDesktopPaneKeyAt(
    private val key: (OfficePlanCatalogRow) -> Any,
    private val items: List<OfficePlanCatalogRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
