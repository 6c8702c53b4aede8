package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget

internal class BudgetSaveAction(
    private val isCreating: Boolean,
    private val budgetRepo: OfficeBudgetRepository,
    private val toSave: Budget,
    private val savingDelegate: MutableState<Boolean>,
    private val onCreated: (String) -> Unit,
    private val messageDelegate: MutableState<String?>,
    private val onSaved: () -> Unit,
) {
    suspend fun run() {
        // Creation yields the new id for onCreated; updates only call onSaved.
        if (isCreating) {
            val result = budgetRepo.createBudget(toSave)
            // The saving flag is cleared before the result is handled, on success and failure
            // alike.
            savingDelegate.value = false
            result
                .onSuccess { id ->
                    messageDelegate.value = "Creado."
                    onCreated(id)
                }
                .onFailure { e ->
                    messageDelegate.value = e.message ?: "No se pudo crear."
                }
        } else {
            val result = budgetRepo.updateBudget(toSave)
            savingDelegate.value = false
            result
                .onSuccess {
                    messageDelegate.value = "Guardado."
                    onSaved()
                }
                .onFailure { e ->
                    messageDelegate.value = e.message ?: "No se pudo guardar."
                }
        }
    }
}
