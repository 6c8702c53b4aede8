package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal suspend fun clientsPaneErrorHandler(
    e: Throwable,
    errorDelegate: MutableState<String?>,
    loadingDelegate: MutableState<Boolean>,
) {
    // The message is stored as is, so it may be null.
    errorDelegate.value = e.message
    loadingDelegate.value = false
}
