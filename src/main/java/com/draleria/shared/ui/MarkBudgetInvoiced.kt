/*
 * Marks the given budget invoiced through the repository, raising a saving flag during the call
 * and reporting the outcome in Compose states.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.markBudgetInvoiced(
    budgetRepo: OfficeBudgetRepository,
    current: Budget,
    saving: MutableState<Boolean>,
    feedback: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Set before the call so the UI sees saving while it runs, and both outcomes reset it.
    saving.value = true
    budgetRepo
        .setInvoiced(current.id, true)
        .onSuccess {
            feedback.value = "Marcada como facturada"
            saving.value = false
        }.onFailure { e ->
            error.value = e.message ?: "No se pudo marcar facturada"
            saving.value = false
        }
}
