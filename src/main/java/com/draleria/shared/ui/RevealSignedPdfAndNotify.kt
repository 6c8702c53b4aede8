/*
 * Reveals a budget's signed work-order PDF in its folder, reports success or failure through
 * onMessage, then clears pdfBusy.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.revealOfficeSignedWorkOrderPdf
import com.draleria.shared.model.Budget

internal suspend fun revealSignedPdfAndNotify(
    budget: Budget,
    onMessage: (String) -> Unit,
    pdfBusy: MutableState<Boolean>,
) {
    revealOfficeSignedWorkOrderPdf(budget)
        .onSuccess { onMessage("PDF en carpeta de órdenes firmadas.") }
        .onFailure { onMessage(it.message ?: "No se pudo mostrar el archivo.") }
    // This is cleared after both branches, so the busy flag drops either way.
    pdfBusy.value = false
}
