package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal suspend fun budgetsPaneErrorHandler(
    e: Throwable,
    errorDelegate: MutableState<String?>,
    loadingDelegate: MutableState<Boolean>,
) {
    // Falls back to a fixed message when the throwable carries none.
    errorDelegate.value = e.message ?: "Error al cargar presupuestos"
    loadingDelegate.value = false
}
