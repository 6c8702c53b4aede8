/*
 * Draws one catalog row of a lazy list from its index, using the editing and deletion states that
 * the caller owns. The edit and delete actions get the item and the matching state.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.draleria.shared.model.CatalogItem

internal class CatalogItemRowContent(
    private val items: List<CatalogItem>,
    private val editing: MutableState<CatalogItem?>,
    private val toDelete: MutableState<CatalogItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the list's item count must equal items.size.
        val item = items[index]
        val selected = editing.value
        // Selection needs equal ids and a non-blank id, so two blank ids never match. With nothing
        // being edited, null never equals an id. Each action is rebuilt only when item changes.
        CatalogPriceRow(
            item = item,
            isSelected = selected?.id == item.id && item.id.isNotBlank(),
            onEdit = remember(item) { CatalogDesktopPaneSelectItemAction(item, editing) },
            onDelete = remember(item) { CatalogDesktopPaneDeleteItemAction(item, toDelete) },
        )
    }
}
