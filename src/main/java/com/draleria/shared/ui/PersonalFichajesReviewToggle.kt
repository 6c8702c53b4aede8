package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository

internal class PersonalFichajesReviewToggle(
    private val staffRepo: OfficeStaffRepository,
    private val session: DeskTimeSession,
    private val errorState: MutableState<String?>,
    private val infoState: MutableState<String?>,
    private val focusSessionIdState: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Flips the reviewed flag as captured in session; session itself is not updated here.
        val result = staffRepo.setLogReviewed(session.id, !session.reviewed)
        result.exceptionOrNull()?.let { e -> errorState.value = e.message }
        if (result.isSuccess) {
            // The session still holds the state from before the toggle.
            infoState.value = if (!session.reviewed) "Revisado" else "Revisión quitada"
            // Focus is cleared only on success; a failure keeps it and shows the error.
            focusSessionIdState.value = null
        }
    }
}
