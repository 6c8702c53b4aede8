/*
 * Receives each emitted list of catalog items, stores it, ends loading and refreshes the edited
 * item from the new list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.CatalogItem
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogDesktopPaneItemsCollector(
    private val itemsState: MutableState<List<CatalogItem>>,
    private val loadingState: MutableState<Boolean>,
    private val editingState: MutableState<CatalogItem?>,
) : FlowCollector<List<CatalogItem>> {
    override suspend fun emit(value: List<CatalogItem>) {
        itemsState.value = value
        loadingState.value = false

        val current = editingState.value
        // Only saved items with a non-blank id are refreshed, and if the edited item is missing
        // from the new list, the old copy stays in the editor.
        if (current != null && current.id.isNotBlank()) {
            editingState.value = value.firstOrNull { it.id == current.id } ?: current
        }
    }
}
