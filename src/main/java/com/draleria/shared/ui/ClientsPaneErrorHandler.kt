/*
 * Copies the exception message into errorState and ends loading; an exception without a message
 * stores null, with no fallback text.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal suspend fun clientsPaneErrorHandler(
    e: Throwable,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    errorState.value = e.message
    loadingState.value = false
}
