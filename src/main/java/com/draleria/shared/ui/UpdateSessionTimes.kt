/*
 * Saves a session's new start, end and notes through the repository, then reports the result
 * through the shared states.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository

internal suspend fun updateSessionTimes(
    staffRepo: OfficeStaffRepository,
    session: DeskTimeSession,
    start: Long,
    end: Long,
    notes: String,
    infoState: MutableState<String?>,
    editSessionState: MutableState<DeskTimeSession?>,
    errorState: MutableState<String?>,
) {
    staffRepo.updateLogTimes(session.id, start, end, notes)
        .onSuccess {
            infoState.value = "Fichaje actualizado"
            // The edit state is cleared only on success. After a failure it stays set alongside
            // the error message.
            editSessionState.value = null
        }
        .onFailure { errorState.value = it.message }
}
