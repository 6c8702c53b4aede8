/*
 * Asks the repository to force-close one on-site presence, then reports the result through Compose
 * state: on success it shows a confirmation message and clears the pending presence, and on
 * failure it shows the error.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.model.OfficeOnSitePresence

internal suspend fun forceClosePersonalPresence(
    staffRepo: OfficeStaffRepository,
    presence: OfficeOnSitePresence,
    infoState: MutableState<String?>,
    forceClosePresenceState: MutableState<OfficeOnSitePresence?>,
    errorState: MutableState<String?>
) {
    // On failure only errorState changes, so forceClosePresenceState keeps its presence; the error
    // text is null when the exception has no message.
    staffRepo.forceClosePresence(presence).fold(
        onSuccess = {
            infoState.value = "Fichaje cerrado"
            forceClosePresenceState.value = null
        },
        onFailure = { e -> errorState.value = e.message }
    )
}
