/*
 * Records an item as pending deletion and leaves the actual delete to whatever reads that state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.CatalogItem

internal class CatalogDesktopPaneDeleteItemAction(
    private val item: CatalogItem,
    private val toDeleteState: MutableState<CatalogItem?>,
) : () -> Unit {
    override fun invoke() {
        toDeleteState.value = item
    }
}
