/*
 * Records a budget payment from the add form's type and note, raising the saving flag during the
 * repository call and reporting the outcome through feedback or error state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.model.Budget

internal suspend fun addPayment(
    financeRepo: OfficeFinanceRepository,
    current: Budget,
    amount: Double,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    payType: MutableState<String>,
    note: MutableState<String>,
    showAdd: MutableState<Boolean>,
    feedback: MutableState<String?>,
) {
    saving.value = true
    // Clears any earlier error so a stale message does not linger during a new attempt.
    error.value = null
    // The payment date is left to the repository's default.
    financeRepo.addPayment(
        budgetId = current.id,
        type = payType.value,
        amount = amount,
        note = note.value,
    )
        .onSuccess {
            saving.value = false
            showAdd.value = false
            feedback.value = "Cobro registrado"
        }
        .onFailure {
            // Leaves the form open so the entry can be retried.
            saving.value = false
            error.value = it.message ?: "No se pudo guardar el cobro"
        }
}
