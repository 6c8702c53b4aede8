/*
 * Deletes one payment from a budget through the finance repository; only a failure touches UI
 * state, setting the error message, with no saving flag or success feedback.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetPayment

internal suspend fun deletePayment(
    financeRepo: OfficeFinanceRepository,
    current: Budget,
    payment: BudgetPayment,
    error: MutableState<String?>,
) {
    financeRepo.deletePayment(current.id, payment.id)
        .onFailure { error.value = it.message ?: "No se pudo eliminar" }
}
