/*
 * Copies every string the flow emits into a Compose state, each new value replacing the last.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class AuthUidCollector(
    private val uidState: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        uidState.value = value
    }
}
