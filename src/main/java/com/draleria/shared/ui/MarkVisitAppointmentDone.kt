/*
 * Marks a visit appointment done through the repository, reporting success via onSaved and failure
 * via formError.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeVisitAppointmentRepository

internal suspend fun markVisitAppointmentDone(
    visitRepo: OfficeVisitAppointmentRepository,
    apptId: String,
    onSaved: (String) -> Unit,
    saving: MutableState<Boolean>,
    formError: MutableState<String?>
) {
    saving.value = true
    formError.value = null
    visitRepo.markDone(apptId)
        .onSuccess { onSaved(apptId) }
        .onFailure { formError.value = it.message ?: "No se pudo marcar como hecha" }
    // Reset after the Result is handled, so onSaved runs while saving is still true.
    saving.value = false
}
