/*
 * Revokes the links of one budget by its id and reports success, or the error text, through
 * onMessage. It then clears both the revoking flag and the busy flag.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeClientLinkRepository
import com.draleria.shared.model.Budget

internal class LinkRevokeAction(
    private val linkRepo: OfficeClientLinkRepository,
    private val budget: Budget,
    private val onMessage: (String) -> Unit,
    private val revokingLinkState: MutableState<Boolean>,
    private val linkBusyState: MutableState<Boolean>,
) {
    suspend fun run() {
        linkRepo.revokeLinks(budget.id)
            .onSuccess {
                onMessage("Enlace revocado.")
            }
            .onFailure { e ->
                onMessage(e.message ?: "No se pudo revocar.")
            }
        // Both flags are reset after either outcome, because this runs only once the result
        // callbacks have returned.
        revokingLinkState.value = false
        linkBusyState.value = false
    }
}
