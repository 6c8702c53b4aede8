/*
 * Callable that adds the invoice's id to the selected set when it is absent and removes it when it
 * is present.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.SupplierInvoice

internal class ToggleInvoiceSelection(
    private val invoice: SupplierInvoice,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val s = selected.value
        // Example: with selected {a, b}, toggling b leaves {a}, and toggling c gives {a, b, c}.
        selected.value = if (s.contains(invoice.id)) s - invoice.id else s + invoice.id
    }
}
