/*
 * Callable that only records which invoice awaits deletion; DeleteInvoiceAction does the delete
 * and clears this state afterwards.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.SupplierInvoice

internal class RequestDeleteAction(
    private val invoice: SupplierInvoice,
    private val toDelete: MutableState<SupplierInvoice?>,
) : () -> Unit {
    override fun invoke() {
        toDelete.value = invoice
    }
}
