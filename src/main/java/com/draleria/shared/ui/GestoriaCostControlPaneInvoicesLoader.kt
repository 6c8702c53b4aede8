/*
 * Streams repository invoices into Compose state until the flow ends; on failure, error text is
 * set and an empty list clears loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository
import com.draleria.shared.model.SupplierInvoice
import kotlinx.coroutines.flow.catch

internal suspend fun loadInvoices(
    gestoriaRepo: OfficeGestoriaRepository,
    error: MutableState<String?>,
    invoices: MutableState<List<SupplierInvoice>>,
    loading: MutableState<Boolean>
) {
    // catch covers only the repository flow, not exceptions thrown inside the collector.
    gestoriaRepo.observeInvoices()
        .catch { cause -> reportInvoiceError(cause, error) }
        .collect(GestoriaCostControlPaneInvoicesCollector(invoices = invoices, loading = loading))
}
