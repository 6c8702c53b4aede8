/*
 * Opens a budget's signed work-order PDF and clears the budget's client-portal accepted notice
 * only once it has opened, then clears pdfBusy.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.openOfficeSignedWorkOrderPdf
import com.draleria.shared.model.Budget

internal suspend fun openSignedPdfThenClearNotify(
    budget: Budget,
    onMessage: (String) -> Unit,
    budgetRepo: OfficeBudgetRepository,
    pdfBusy: MutableState<Boolean>,
) {
    openOfficeSignedWorkOrderPdf(budget)
        .onSuccess {
            onMessage("Orden firmada abierta.")
            // The result of this call is not checked, so onMessage reports only the PDF outcome.
            budgetRepo.clearClientPortalAcceptedNotify(budget.id)
        }
        .onFailure { onMessage(it.message ?: "No se pudo abrir el PDF.") }
    pdfBusy.value = false
}
