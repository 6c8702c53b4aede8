/*
 * Stages a closed session for editing by putting it in the shared edit state. An open session is
 * ignored.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

internal class EditClosedSession(
    private val session: DeskTimeSession,
    private val editSessionState: MutableState<DeskTimeSession?>,
) : () -> Unit {
    override fun invoke() {
        if (!session.open) editSessionState.value = session
    }
}
