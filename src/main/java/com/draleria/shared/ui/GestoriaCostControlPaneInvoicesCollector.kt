/*
 * Stores each emitted invoice list in a Compose state and clears the loading flag.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.SupplierInvoice
import kotlinx.coroutines.flow.FlowCollector

internal class GestoriaCostControlPaneInvoicesCollector(
    private val invoices: MutableState<List<SupplierInvoice>>,
    private val loading: MutableState<Boolean>,
) : FlowCollector<List<SupplierInvoice>> {
    override suspend fun emit(value: List<SupplierInvoice>) {
        invoices.value = value
        // An empty list clears it too, so the error path's empty emission also ends loading.
        loading.value = false
    }
}
