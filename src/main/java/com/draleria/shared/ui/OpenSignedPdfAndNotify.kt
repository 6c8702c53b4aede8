/*
 * Opens a budget's signed work-order PDF, reports the outcome through onMessage, then clears
 * pdfBusy.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.openOfficeSignedWorkOrderPdf
import com.draleria.shared.model.Budget

internal suspend fun openSignedPdfAndNotify(
    budget: Budget,
    onMessage: (String) -> Unit,
    pdfBusy: MutableState<Boolean>,
) {
    openOfficeSignedWorkOrderPdf(budget)
        .onSuccess { onMessage("Orden firmada abierta.") }
        .onFailure { onMessage(it.message ?: "No se pudo abrir el PDF.") }
    // This runs after either branch, so the busy flag drops whether or not the PDF opened.
    pdfBusy.value = false
}
