/*
 * Deletes a crew through the repository, then updates Compose state from the returned Result.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.model.OfficeWorkCrew

internal suspend fun deleteCrew(
    repo: OfficeStaffRepository,
    crew: OfficeWorkCrew,
    deletingState: MutableState<OfficeWorkCrew?>,
    errorState: MutableState<String?>,
) {
    repo.deleteCrew(crew.id).onSuccess {
        // On success the pending crew is cleared; on failure it stays set and errorState gets the
        // exception message, which may be null.
        deletingState.value = null
    }.onFailure { e ->
        errorState.value = e.message
    }
}
