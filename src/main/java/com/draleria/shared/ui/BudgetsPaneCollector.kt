package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.FlowCollector

internal class BudgetsPaneCollector(
    private val budgetsState: MutableState<List<Budget>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pendingSelectIdState: MutableState<String?>,
    private val selectedState: MutableState<Budget?>,
) : FlowCollector<List<Budget>> {
    override suspend fun emit(value: List<Budget>) {
        // A successful emission replaces the list, ends loading and clears any earlier error.
        budgetsState.value = value
        loadingState.value = false
        errorState.value = null
        val pendingId = pendingSelectIdState.value
        if (pendingId != null) {
            // Select the budget that was requested before the list arrived
            val found = value.find { it.id == pendingId }
            // When no budget matches yet, the pending id is kept, so a later emission can still
            // complete the selection.
            if (found != null) {
                selectedState.value = found
                pendingSelectIdState.value = null
            }
        } else if (selectedState.value != null) {
            // Refresh the selection with the reloaded instance, keeping the old one if it is gone
            val currentId = selectedState.value?.id
            selectedState.value = value.find { it.id == currentId } ?: selectedState.value
        }
    }
}
