/*
 * Marks the catalog item wrapped by a plan row as pending deletion, while the delete itself
 * happens elsewhere.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficePlanCatalogRow
import com.draleria.shared.model.CatalogItem

internal class CatalogDesktopPaneDeleteRowAction(
    private val row: OfficePlanCatalogRow,
    private val toDeleteState: MutableState<CatalogItem?>,
) : () -> Unit {
    override fun invoke() {
        toDeleteState.value = row.item
    }
}
