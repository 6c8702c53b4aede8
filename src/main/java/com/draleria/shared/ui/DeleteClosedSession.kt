/*
 * Stages a closed session for deletion by putting it in the shared delete state. An open session
 * is ignored.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal class DeleteClosedSession(
    private val session: DeskTimeSession,
    private val deleteSessionState: MutableState<DeskTimeSession?>,
) : () -> Unit {
    override fun invoke() {
        if (!session.open) deleteSessionState.value = session
    }
}
