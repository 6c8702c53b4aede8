/*
 * Moves one invoice back to pending through the repository. Busy stays true for the call, and
 * either a confirmation goes to info or the failure message goes to error.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository
import com.draleria.shared.model.SupplierInvoice

internal class MarkPendingAction(
    private val repo: OfficeGestoriaRepository,
    private val invoice: SupplierInvoice,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    suspend fun execute() {
        busy.value = true
        repo.markPending(invoice.id).fold(
            onSuccess = { info.value = "Devuelta a pendientes" },
            onFailure = { error.value = it.message },
        )
        // The selection is left unchanged whichever way the call ends.
        busy.value = false
    }
}
