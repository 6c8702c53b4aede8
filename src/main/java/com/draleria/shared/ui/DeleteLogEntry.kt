/*
 * Deletes a session's log through the repository, then reports the outcome through the shared
 * states.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository

internal suspend fun deleteLogEntry(
    staffRepo: OfficeStaffRepository,
    session: DeskTimeSession,
    infoState: MutableState<String?>,
    deleteSessionState: MutableState<DeskTimeSession?>,
    errorState: MutableState<String?>,
) {
    staffRepo.deleteLog(session.id)
        .onSuccess {
            infoState.value = "Fichaje borrado"
            // The staged session is cleared only on success. On failure it stays set while the
            // error message is shown.
            deleteSessionState.value = null
        }
        .onFailure { errorState.value = it.message }
}
