package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeUserProfile
import kotlinx.coroutines.flow.FlowCollector

private class SettingsDesktopPaneErrorHandler(
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Shows the throwable's message and ends loading; nothing is emitted to the collector, so the
     * flow produces no value after the error.
     */
    suspend operator fun invoke(
        collector: FlowCollector<OfficeUserProfile?>,
        e: Throwable,
    ) {
        error.value = e.message
        loading.value = false
    }
}
