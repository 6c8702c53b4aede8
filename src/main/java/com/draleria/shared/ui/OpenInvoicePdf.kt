/*
 * Callable that opens an invoice's attached PDF, or puts the reason it could not into error.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.SupplierInvoice
import com.draleria.shared.platform.openLocalFile

internal class OpenInvoicePdf(
    private val invoice: SupplierInvoice,
    private val hasLocalFile: Boolean,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Checks run in order and stop at the first match. A blank path, or hasLocalFile false,
        // never reaches openLocalFile, and a successful open sets no error.
        when {
            invoice.localPdfPath.isBlank() -> {
                error.value = "Esta factura no tiene adjunto."
            }
            !hasLocalFile -> {
                error.value = "PDF en el teléfono — no está en este PC."
            }
            !openLocalFile(invoice.localPdfPath) -> {
                error.value = "No se pudo abrir el archivo adjunto."
            }
        }
    }
}
