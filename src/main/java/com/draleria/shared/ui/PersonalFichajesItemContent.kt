/*
 * Builds the index-based item lambda for a lazy list of desk-time sessions. The index must be
 * below items.size, or items[index] throws. The card counts as focused when its session id equals
 * the focus state's value, so at most one card matches unless ids repeat. Each action object is
 * cached with remember, so the same instance survives recompositions until its keys change.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.model.OfficeOnSitePresence
import kotlinx.coroutines.CoroutineScope

// Item content for the sessions list: one SessionCard per session, with its actions remembered per session.
internal fun personalFichajesItemContent(
    items: List<DeskTimeSession>,
    scope: CoroutineScope,
    focusSessionId: MutableState<String?>,
    staffRepo: OfficeStaffRepository,
    error: MutableState<String?>,
    info: MutableState<String?>,
    editSession: MutableState<DeskTimeSession?>,
    deleteSession: MutableState<DeskTimeSession?>,
    live: MutableState<List<OfficeOnSitePresence>>,
    forceClosePresence: MutableState<OfficeOnSitePresence?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val session = items[index]
    val focused = focusSessionId.value == session.id
    val toggleReview = remember(session, scope) {
        // Only the review toggle is also keyed on scope, since it is the only action that takes
        // the scope, the repository, and the error, info and focus states.
        ToggleClosedSessionReview(session, scope, staffRepo, error, info, focusSessionId)
    }
    val edit = remember(session) { EditClosedSession(session, editSession) }
    val delete = remember(session) { DeleteClosedSession(session, deleteSession) }
    val forceClose = remember(session) { ForceCloseLivePresence(session, live, forceClosePresence) }
    SessionCard(session, focused, toggleReview, edit, delete, forceClose)
}
