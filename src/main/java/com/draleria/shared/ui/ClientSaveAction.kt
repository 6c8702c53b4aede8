/*
 * Saves a client draft through the repository, creating a new client when there is no client being
 * edited and updating the existing one otherwise. On success it closes the create and edit forms,
 * selects the saved client and calls onDone. On failure it passes the error message, or a default
 * text, to onFail and leaves the form state unchanged.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeClientRepository
import com.draleria.shared.model.Client

internal class ClientSaveAction(
    private val toEdit: Client?,
    private val repo: OfficeClientRepository,
    private val draft: Client,
    private val onDone: () -> Unit,
    private val creatingState: MutableState<Boolean>,
    private val editingClientState: MutableState<Client?>,
    private val selectedClientIdState: MutableState<String?>,
    private val onFail: (String) -> Unit,
) {
    suspend operator fun invoke() {
        if (toEdit == null) {
            val r = repo.createClient(draft)
            val err = r.exceptionOrNull()
            if (err == null) {
                creatingState.value = false
                editingClientState.value = null
                selectedClientIdState.value = r.getOrThrow()
                onDone()
            } else {
                onFail(err.message ?: "No se pudo crear el cliente")
            }
        } else {
            // The edited client's id replaces the draft's id, so the update targets the existing
            // record.
            val merged = draft.copy(id = toEdit.id)
            val r = repo.updateClient(merged)
            val err = r.exceptionOrNull()
            if (err == null) {
                creatingState.value = false
                editingClientState.value = null
                selectedClientIdState.value = merged.id
                onDone()
            } else {
                onFail(err.message ?: "No se pudo guardar el cliente")
            }
        }
    }
}
