/*
 * Performs a deletion the user has confirmed. Busy is raised around the repository call. Then
 * either an info message is posted and the id leaves the selection, or the failure message goes
 * into error.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository
import com.draleria.shared.model.SupplierInvoice

internal class DeleteInvoiceAction(
    private val repo: OfficeGestoriaRepository,
    private val invoice: SupplierInvoice,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val selected: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val toDelete: MutableState<SupplierInvoice?>,
) {
    suspend fun execute() {
        busy.value = true
        repo.deleteInvoice(invoice.id).fold(
            onSuccess = { info.value = "Factura eliminada"; selected.value -= invoice.id },
            onFailure = { error.value = it.message },
        )
        busy.value = false
        // The target is cleared on either outcome, which closes the request set by
        // RequestDeleteAction.
        toDelete.value = null
    }
}
