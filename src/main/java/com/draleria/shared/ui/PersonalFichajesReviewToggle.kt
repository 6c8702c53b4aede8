package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository

internal class PersonalFichajesReviewToggle(
    private val staffRepo: OfficeStaffRepository,
    private val s: DeskTimeSession,
    private val errorState: MutableState<String?>,
    private val infoState: MutableState<String?>,
    private val focusSessionIdState: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Flips the reviewed flag as captured in s; s itself is not updated here.
        val newVal = !s.reviewed
        val result = staffRepo.setLogReviewed(s.id, newVal)
        result.exceptionOrNull()?.let { e -> errorState.value = e.message }
        if (result.isSuccess) {
            // The session still holds the state from before the toggle.
            infoState.value = if (!s.reviewed) "Revisado" else "Revisión quitada"
            // Focus is cleared only on success; a failure keeps it and shows the error.
            focusSessionIdState.value = null
        }
    }
}
