/*
 * Clears a budget's invoiced flag through the repository while busy is raised; success updates the
 * budget and info message, and failure only sets the error state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget

/** Desmarca el presupuesto como facturado en el repositorio y actualiza el estado. */
internal suspend fun unmarkInvoiced(
    budgetRepo: OfficeBudgetRepository,
    current: Budget,
    busy: MutableState<Boolean>,
    budgetState: MutableState<Budget?>,
    infoState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    busy.value = true
    budgetRepo.setInvoiced(current.id, false)
        .onSuccess {
            budgetState.value = current.copy(invoiced = false)
            infoState.value = "Desmarcada como facturada"
        }
        .onFailure { errorState.value = it.message }
    // Runs after either outcome, so busy is reset whether the update succeeded or failed.
    busy.value = false
}
