package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeCatalogRepository
import com.draleria.shared.model.CatalogItem

internal class CatalogDesktopPaneDeleteAction(
    private val repo: OfficeCatalogRepository,
    private val item: CatalogItem,
    private val editingDelegate: MutableState<CatalogItem?>,
    private val infoDelegate: MutableState<String?>,
    private val errorDelegate: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // On failure the editor and info message are left unchanged.
        repo
            .deleteItem(item.id)
            .onSuccess {
                // Clear the editor only if it still shows the deleted item, since another may be
                // selected by now.
                if (editingDelegate.value?.id == item.id) {
                    editingDelegate.value = null
                }
                infoDelegate.value = "Eliminado"
            }
            .onFailure { errorDelegate.value = it.message }
    }
}
