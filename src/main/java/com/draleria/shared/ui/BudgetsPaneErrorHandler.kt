/*
 * Shows the failure in errorState, using fixed text when the exception has no message, and ends
 * loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal suspend fun budgetsPaneErrorHandler(
    e: Throwable,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    errorState.value = e.message ?: "Error al cargar presupuestos"
    loadingState.value = false
}
