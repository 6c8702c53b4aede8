/*
 * Draws one office-plan row of a lazy list from its index, showing the row's catalog item through
 * the same price row as plain catalog items. The editing and deletion states are shared with the
 * caller. The edit and delete actions get the whole row, not only its item.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.draleria.shared.data.OfficePlanCatalogRow
import com.draleria.shared.model.CatalogItem

internal class OfficePlanRowContent(
    private val items: List<OfficePlanCatalogRow>,
    private val editing: MutableState<CatalogItem?>,
    private val toDelete: MutableState<CatalogItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        val item = row.item
        val selected = editing.value
        // Highlighted when the edited item's id equals this row's item id. There is no blank-id
        // check here.
        CatalogPriceRow(
            item =
                item,
            isSelected =
                selected?.id == row.item.id,
            onEdit =
                remember(row) {
                    // Keyed on row, so an action is rebuilt only when the row changes by equality,
                    // not on every recomposition.
                    CatalogDesktopPaneSelectRowAction(
                        row,
                        editing,
                    )
                },
            onDelete =
                remember(row) {
                    CatalogDesktopPaneDeleteRowAction(
                        row,
                        toDelete,
                    )
                },
            false,
        )
    }
}
