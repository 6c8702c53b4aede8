/*
 * Deletes a supplier through the repository once confirmed, sets the info notice on success or the
 * error message on failure, then clears the pending-deletion state in either outcome.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository
import com.draleria.shared.model.Supplier

internal suspend fun deleteSupplierConfirmed(
    repo: OfficeGestoriaRepository,
    supplier: Supplier,
    info: MutableState<String?>,
    error: MutableState<String?>,
    toDelete: MutableState<Supplier?>,
) {
    repo.deleteSupplier(supplier.id).fold(
        onSuccess = {
            info.value = "Proveedor eliminado"
        },
        onFailure = {
            error.value = it.message
        },
    )
    toDelete.value = null
}
