/*
 * Creates or updates a visit appointment, then passes its id to onSaved or puts the failure
 * message into formError.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeVisitAppointmentRepository
import com.draleria.shared.model.VisitAppointment

internal suspend fun saveVisitAppointment(
    isNew: Boolean,
    visitRepo: OfficeVisitAppointmentRepository,
    draft: VisitAppointment,
    onSaved: (String) -> Unit,
    saving: MutableState<Boolean>,
    formError: MutableState<String?>
) {
    saving.value = true
    formError.value = null
    val result =
        if (isNew) {
            visitRepo.createAppointment(draft)
        } else {
            // The update gives no id, so the draft's own id is mapped in to match the create
            // result.
            visitRepo.updateAppointment(draft).map { draft.id }
        }
    // Cleared before the Result is handled, so onSaved sees saving as false.
    saving.value = false
    result
        .onSuccess(onSaved)
        .onFailure { formError.value = it.message ?: "No se pudo guardar" }
}
