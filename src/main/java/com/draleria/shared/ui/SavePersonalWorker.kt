/*
 * Upserts a worker and updates form state from the returned Result.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.model.OfficeWorker

internal suspend fun savePersonalWorker(
    repo: OfficeStaffRepository,
    updated: OfficeWorker,
    creating: MutableState<Boolean>,
    editing: MutableState<OfficeWorker?>,
    error: MutableState<String?>,
) {
    val result = repo.upsertWorker(updated)
    // Only success clears the creating flag and editing selection; failure leaves both unchanged.
    if (result.isSuccess) {
        creating.value = false
        editing.value = null
    }
    // Any failure's message is written to the error state.
    result.exceptionOrNull()?.let { error.value = it.message }
}
