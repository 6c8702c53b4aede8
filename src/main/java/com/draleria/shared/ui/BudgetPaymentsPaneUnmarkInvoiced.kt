/*
 * Clears a budget's invoiced mark through the budget repository, raising the saving flag for the
 * call and lowering it in both outcomes alongside a feedback or error message.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget

internal suspend fun unmarkInvoiced(
    budgetRepo: OfficeBudgetRepository,
    current: Budget,
    saving: MutableState<Boolean>,
    feedback: MutableState<String?>,
    error: MutableState<String?>,
) {
    saving.value = true
    budgetRepo.setInvoiced(current.id, false)
        .onSuccess { feedback.value = "Facturación desmarcada"; saving.value = false }
        .onFailure { error.value = it.message ?: "No se pudo actualizar"; saving.value = false }
}
