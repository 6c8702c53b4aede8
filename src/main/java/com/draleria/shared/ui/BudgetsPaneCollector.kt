package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class BudgetsPaneCollector(
    private val budgetsDelegate: MutableState<List<Budget>>,
    private val loadingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val pendingSelectIdDelegate: MutableState<String?>,
    private val selectedDelegate: MutableState<Budget?>,
) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) {
        // A successful emission replaces the list, ends loading and clears any earlier error.
        budgetsDelegate.value = value
        loadingDelegate.value = false
        errorDelegate.value = null
        val pendingId = pendingSelectIdDelegate.value
        if (pendingId != null) {
            // Select the budget that was requested before the list arrived
            val found = value.find { it.id == pendingId }
            // When no budget matches yet, the pending id is kept, so a later emission can still
            // complete the selection.
            if (found != null) {
                selectedDelegate.value = found
                pendingSelectIdDelegate.value = null
            }
        } else if (selectedDelegate.value != null) {
            // Refresh the selection with the reloaded instance, keeping the old one if it is gone
            val currentId = selectedDelegate.value?.id
            selectedDelegate.value = value.find { it.id == currentId } ?: selectedDelegate.value
        }
    }
}
