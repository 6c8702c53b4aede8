/*
 * Records a load failure in UI state, using the exception message or a fixed text when that
 * message is null, and stops loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal class BudgetsErrorHandler(
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>
) {
    fun handle(e: Throwable) {
        errorState.value = e.message ?: "No se pudieron cargar los datos"
        loadingState.value = false
    }
}
