/*
 * Inserts or updates a crew through the repository, then updates Compose state from the returned
 * Result.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.model.OfficeWorkCrew

internal suspend fun saveCrew(
    repo: OfficeStaffRepository,
    updated: OfficeWorkCrew,
    creatingState: MutableState<Boolean>,
    editingState: MutableState<OfficeWorkCrew?>,
    errorState: MutableState<String?>,
) {
    repo.upsertCrew(updated).onSuccess {
        // Success clears both the create flag and the edited crew; on failure both stay as they
        // are and only the message is stored.
        creatingState.value = false
        editingState.value = null
    }.onFailure { e ->
        errorState.value = e.message
    }
}
