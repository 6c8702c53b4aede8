package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector body: stores the built rows, stops loading and clears the error.
 */
internal class FinishedWorksCollector(
    private val rowsState: MutableState<List<FinishedWorkRow>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : FlowCollector<List<FinishedWorkRow>> {
    /**
     * Each emission replaces the whole list and clears any earlier error, so a later successful
     * load hides a previous failure.
     */
    override suspend fun emit(built: List<FinishedWorkRow>) {
        rowsState.value = built
        loadingState.value = false
        errorState.value = null
    }
}
