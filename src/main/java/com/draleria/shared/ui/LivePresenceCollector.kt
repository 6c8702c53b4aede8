/*
 * Replaces the Compose presence state with each list a flow emits, so the state holds only the
 * latest presence snapshot.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSitePresence
import kotlinx.coroutines.flow.FlowCollector

internal class LivePresenceCollector(
    private val livePresenceState: MutableState<List<OfficeOnSitePresence>>
) : FlowCollector<List<OfficeOnSitePresence>> {
    override suspend fun emit(value: List<OfficeOnSitePresence>) {
        livePresenceState.value = value
    }
}
