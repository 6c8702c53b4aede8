/*
 * Stores the failure message, or a fallback, and turns the loading flag off.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal fun handleAppointmentsError(
    e: Throwable,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    error.value = e.message ?: "No se pudo cargar la agenda"
    loading.value = false
}
