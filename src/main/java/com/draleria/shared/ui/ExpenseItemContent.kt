/*
 * Renders one invoice row of a lazy list by index, passing shared Compose state to ExpenseRow
 * through per-invoice action objects.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.draleria.shared.model.SupplierInvoice
import com.draleria.shared.platform.localFileExists

/** Contenido de cada elemento de la lista de facturas. */
internal class ExpenseItemContent(
    private val items: List<SupplierInvoice>,
    private val showPending: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val toMarkPending: MutableState<SupplierInvoice?>,
    private val toDelete: MutableState<SupplierInvoice?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be within the bounds of items, or this lookup throws.
        val inv = items[idx]
        // This check runs on every recomposition, and the one result goes both to the row and to
        // OpenInvoicePdf.
        val hasLocalFile = localFileExists(inv.localPdfPath)
        // Selection mode follows showPending, and selection is matched by invoice id, so invoices
        // with the same id show as selected together.
        ExpenseRow(
            inv = inv,
            selectionMode = showPending.value,
            selected = selected.value.contains(inv.id),
            hasLocalFile = hasLocalFile,
            onSelectToggle = ToggleInvoiceSelection(inv, selected),
            onOpenPdf = OpenInvoicePdf(inv, hasLocalFile, error),
            onMarkPending = RequestMarkPendingAction(inv, toMarkPending),
            onDelete = RequestDeleteAction(inv, toDelete),
        )
    }
}
