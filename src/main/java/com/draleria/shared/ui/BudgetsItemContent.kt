/*
 * Draws one lazy-list budget row, deciding its highlight from shared state and giving BudgetRow a
 * click action that rewrites that state.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draleria.shared.model.Budget

internal class BudgetsItemContent(
    private val items: List<Budget>,
    private val creatingState: MutableState<Boolean>,
    private val selectedState: MutableState<Budget?>,
    private val showPaymentsState: MutableState<Boolean>,
    private val showBillingState: MutableState<Boolean>,
    private val showSitePlanState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val budget = items[index]
        val selected = selectedState.value
        // Comparing ids rather than instances keeps the highlight after a reload, and while
        // creating is on, no row is highlighted.
        val isSelected = !creatingState.value && selected?.id == budget.id
        // The action is rebuilt only when budget changes, so recompositions reuse it.
        BudgetRow(budget = budget, isSelected = isSelected, onClick = remember(budget) {
            BudgetRowSelectAction(budget, creatingState, showPaymentsState, showBillingState, showSitePlanState, selectedState)
        })
    }
}
