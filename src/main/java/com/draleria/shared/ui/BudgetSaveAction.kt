/*
 * Saves one budget through the repository, either creating it or updating it depending on
 * isCreating. It then clears the saving flag and writes a Spanish status, or the error's message,
 * into messageState.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget

internal class BudgetSaveAction(
    private val isCreating: Boolean,
    private val budgetRepo: OfficeBudgetRepository,
    private val toSave: Budget,
    private val savingState: MutableState<Boolean>,
    private val onCreated: (String) -> Unit,
    private val messageState: MutableState<String?>,
    private val onSaved: () -> Unit,
) {
    suspend fun run() {
        if (isCreating) {
            val result = budgetRepo.createBudget(toSave)
            // The saving flag is cleared before the result is examined, so it returns to false on
            // both success and failure.
            savingState.value = false
            result
                .onSuccess { id ->
                    messageState.value = "Creado."
                    // onCreated receives the id returned by createBudget, while the update branch
                    // calls onSaved with no argument.
                    onCreated(id)
                }
                .onFailure { e ->
                    messageState.value = e.message ?: "No se pudo crear."
                }
        } else {
            val result = budgetRepo.updateBudget(toSave)
            savingState.value = false
            result
                .onSuccess {
                    messageState.value = "Guardado."
                    onSaved()
                }
                .onFailure { e ->
                    messageState.value = e.message ?: "No se pudo guardar."
                }
        }
    }
}
