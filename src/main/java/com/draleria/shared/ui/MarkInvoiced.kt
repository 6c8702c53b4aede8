/*
 * Marks a budget as invoiced through the repository while busy is raised; success updates the
 * budget and info message, and failure only sets the error state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget

/** Marca el presupuesto como facturado en el repositorio y actualiza el estado. */
internal suspend fun markInvoiced(
    budgetRepo: OfficeBudgetRepository,
    current: Budget,
    busy: MutableState<Boolean>,
    budgetState: MutableState<Budget?>,
    infoState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    busy.value = true
    budgetRepo.setInvoiced(current.id, true)
        .onSuccess {
            // The local copy avoids reloading the budget; every other field keeps its value from
            // current.
            budgetState.value = current.copy(invoiced = true)
            infoState.value = "Marcada como facturada"
        }
        .onFailure { errorState.value = it.message }
    busy.value = false
}
