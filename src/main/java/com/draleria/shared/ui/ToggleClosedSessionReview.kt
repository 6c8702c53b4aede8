package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeStaffRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only closed sessions have their review flag toggled; on an open session the call does nothing.
 * The toggle is launched in the given scope, so invoke returns at once.
 */
internal class ToggleClosedSessionReview(
    private val session: DeskTimeSession,
    private val scope: CoroutineScope,
    private val staffRepo: OfficeStaffRepository,
    private val errorState: MutableState<String?>,
    private val infoState: MutableState<String?>,
    private val focusSessionIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!session.open) {
            scope.launch { PersonalFichajesReviewToggle(staffRepo, session, errorState, infoState, focusSessionIdState)() }
        }
    }
}
