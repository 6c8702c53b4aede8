/*
 * Deletes one catalog item through the repository and writes the outcome into shared Compose
 * state: an info message on success, or the failure's message otherwise.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeCatalogRepository
import com.draleria.shared.model.CatalogItem

internal class CatalogDesktopPaneDeleteAction(
    private val repo: OfficeCatalogRepository,
    private val item: CatalogItem,
    private val editingState: MutableState<CatalogItem?>,
    private val infoState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        repo
            .deleteItem(item.id)
            .onSuccess {
                // The editor is cleared only when it shows the deleted item, so editing a
                // different item is not interrupted by the delete.
                if (editingState.value?.id == item.id) {
                    editingState.value = null
                }
                infoState.value = "Eliminado"
            }
            .onFailure { errorState.value = it.message }
    }
}
