/*
 * Click handler that closes any open create or edit form and toggles whether the given client is
 * the selected one.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Client

internal class ClientItemToggleSelection(
    private val client: Client,
    private val creatingState: MutableState<Boolean>,
    private val editingClientState: MutableState<Client?>,
    private val selectedClientIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        creatingState.value = false
        editingClientState.value = null
        val cur = selectedClientIdState.value
        // Clicking the client that is already selected clears the selection, and clicking any
        // other client selects it instead.
        selectedClientIdState.value = if (cur == client.id) null else client.id
    }
}
