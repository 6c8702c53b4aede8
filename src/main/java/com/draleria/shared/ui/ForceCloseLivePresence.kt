/*
 * For an open session tied to a user, finds that user's live presence and stages it for
 * force-closing.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSitePresence

internal class ForceCloseLivePresence(
    private val session: DeskTimeSession,
    private val liveState: MutableState<List<OfficeOnSitePresence>>,
    private val forceClosePresenceState: MutableState<OfficeOnSitePresence?>,
) : () -> Unit {
    override fun invoke() {
        if (session.open && session.presenceAuthUid != null) {
            // Only live presences matching the session's user can be force-closed
            val p = liveState.value.find { it.authUid == session.presenceAuthUid } ?: return
            // If no live presence has the session's uid, the early return leaves the staged value
            // unchanged.
            forceClosePresenceState.value = p
        }
    }
}
