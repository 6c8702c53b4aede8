package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the bar's key, so any bar with an equal key toggles it.
 */
internal class GestoriaCostControlPaneSpendBarSelection(
    private val bar: SpendBar,
    private val selectedWork: MutableState<String?>,
) : () -> Unit {
    // Clicking the already selected bar clears the selection.
    override fun invoke() {
        selectedWork.value = if (selectedWork.value == bar.key) null else bar.key
    }
}
