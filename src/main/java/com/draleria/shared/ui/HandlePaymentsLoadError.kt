/*
 * Shows the failure's message, or a fixed Spanish text when it has none, and ends loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal fun handlePaymentsLoadError(
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    cause: Throwable,
) {
    error.value = cause.message ?: "No se pudieron cargar los cobros"
    loading.value = false
}
