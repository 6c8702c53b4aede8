/*
 * Callable that stores the invoice to be returned to pending in toMarkPending, without touching
 * the repository.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.SupplierInvoice

internal class RequestMarkPendingAction(
    private val invoice: SupplierInvoice,
    private val toMarkPending: MutableState<SupplierInvoice?>,
) : () -> Unit {
    override fun invoke() {
        toMarkPending.value = invoice
    }
}
