/*
 * Implements a suspending function type so a caller can run it inside a coroutine. The
 * repository's Result becomes writes to the selection and error Compose states that the screen
 * shares.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeVisitAppointmentRepository
import kotlinx.coroutines.CoroutineScope

// Cancels the appointment; clears the selection if it pointed at it, otherwise reports the error.
internal class CancelAppointmentAction(
    private val visitRepo: OfficeVisitAppointmentRepository,
    private val id: String,
    private val selectedIdState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        visitRepo.cancelAppointment(id).fold(
            onSuccess = {
                if (selectedIdState.value == id) {
                    // If a different appointment is selected, it stays selected after this cancel.
                    selectedIdState.value = null
                }
            },
            onFailure = { errorState.value = it.message },
        )
    }
}
