/*
 * On a load failure, exposes the cause's message as the error and stops loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal suspend fun handleSuppliersLoadError(cause: Throwable, error: MutableState<String?>, loading: MutableState<Boolean>) {
    error.value = cause.message
    loading.value = false
}
