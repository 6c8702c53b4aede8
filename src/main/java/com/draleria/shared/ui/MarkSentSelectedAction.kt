/*
 * Marks every selected invoice as sent in one repository call, passing the id set as a list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository

internal class MarkSentSelectedAction(
    private val repo: OfficeGestoriaRepository,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    suspend fun execute() {
        busy.value = true
        // The selection is emptied only on success, so after a failure the same ids stay selected
        // for a retry.
        repo.markSent(selected.value.toList()).fold(
            onSuccess = { info.value = "Marcadas como enviadas"; selected.value = emptySet() },
            onFailure = { error.value = it.message },
        )
        busy.value = false
    }
}
