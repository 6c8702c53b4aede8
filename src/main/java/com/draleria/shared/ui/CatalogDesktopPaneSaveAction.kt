/*
 * Saves an edited catalog item by creating it when its id is blank and updating it otherwise, then
 * reports the outcome into shared state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeCatalogRepository
import com.draleria.shared.model.CatalogItem

internal class CatalogDesktopPaneSaveAction(
    private val repo: OfficeCatalogRepository,
    private val item: CatalogItem,
    private val editingState: MutableState<CatalogItem?>,
    private val infoState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        if (item.id.isBlank()) {
            repo
                .createItem(item)
                .onSuccess {
                    // The new id comes from the create result, so a later save from this editor
                    // takes the update branch.
                    editingState.value = item.copy(id = it)
                    infoState.value = "Guardado"
                }
                .onFailure { errorState.value = it.message }
        } else {
            repo
                .updateItem(item)
                .onSuccess {
                    // An update keeps the item as it was sent, and a failure in either branch
                    // leaves the editor untouched.
                    editingState.value = item
                    infoState.value = "Guardado"
                }
                .onFailure { errorState.value = it.message }
        }
    }
}
