/*
 * Creates a manual work log for one worker against one budget between the given start and end
 * times, then reports the result through Compose state: a confirmation message and a closed manual
 * form on success, or the error message on failure.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.OfficeWorker

internal suspend fun createPersonalManualLog(
    staffRepo: OfficeStaffRepository,
    worker: OfficeWorker,
    budget: Budget,
    start: Long,
    end: Long,
    notes: String,
    infoState: MutableState<String?>,
    showManualState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // Arguments are passed by position, so their order must match createManualLog's parameters;
    // start and end are not compared here.
    staffRepo.createManualLog(
        worker.id,
        worker.name,
        budget.id,
        budget.title,
        start,
        end,
        notes,
        worker.authUid
    ).fold(
        onSuccess = {
            infoState.value = "Fichaje manual creado"
            showManualState.value = false
        },
        onFailure = { e -> errorState.value = e.message }
    )
}
