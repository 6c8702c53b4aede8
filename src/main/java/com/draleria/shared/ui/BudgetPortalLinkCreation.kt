package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeClientLinkRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.platform.copyTextToClipboard

/** Creates the budget's portal link, copies it to the clipboard and reports it; at the end it frees `linkBusy`. */
suspend fun createBudgetPortalLink(
    linkRepo: OfficeClientLinkRepository,
    budget: Budget,
    onMessage: (String) -> Unit,
    linkBusy: MutableState<Boolean>,
) {
    linkRepo.createLink(budget.id).onSuccess { link ->
        val copied = copyTextToClipboard(link.url)
        // If the clipboard copy fails, the message shows the URL itself so the user still gets the
        // link.
        onMessage(if (copied) "Enlace copiado al portapapeles." else "Enlace creado: ${link.url}")
    }.onFailure { e ->
        onMessage(e.message ?: "No se pudo crear el enlace.")
    }
    // Runs after both the success and failure branches, so the busy flag clears whichever way the
    // link request ends.
    linkBusy.value = false
}
