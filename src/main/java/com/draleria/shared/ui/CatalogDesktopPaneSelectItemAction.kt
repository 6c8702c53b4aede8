/*
 * Opens a list item in the editor by making it the edited item.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.CatalogItem

internal class CatalogDesktopPaneSelectItemAction(
    private val item: CatalogItem,
    private val editingState: MutableState<CatalogItem?>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = item
    }
}
