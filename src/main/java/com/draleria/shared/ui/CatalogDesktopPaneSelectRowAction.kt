/*
 * Opens the catalog item wrapped by a plan row in the editor and replaces whatever was being
 * edited before.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficePlanCatalogRow
import com.draleria.shared.model.CatalogItem

internal class CatalogDesktopPaneSelectRowAction(
    private val row: OfficePlanCatalogRow,
    private val editingState: MutableState<CatalogItem?>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = row.item
    }
}
