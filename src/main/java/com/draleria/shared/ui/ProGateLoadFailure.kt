/*
 * Turns a failed profile load into an error message. When the exception has no message, a fixed
 * fallback text is used.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import com.draleria.shared.model.OfficeUserProfile

suspend fun proGateLoadFailure(
    collector: FlowCollector<OfficeUserProfile>,
    cause: Throwable,
    loadErrorState: MutableState<String?>
) {
    loadErrorState.value = cause.message ?: "No se pudo comprobar tu plan."
}
