/*
 * Writes each list of live on-site presences into the given Compose state, replacing the previous
 * one, with no loading or error state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSitePresence
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalFichajesPresenceCollector(
    private val liveState: MutableState<List<OfficeOnSitePresence>>
) : FlowCollector<List<OfficeOnSitePresence>> {
    override suspend fun emit(value: List<OfficeOnSitePresence>) {
        liveState.value = value
    }
}
