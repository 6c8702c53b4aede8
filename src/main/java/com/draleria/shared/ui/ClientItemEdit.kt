/*
 * Click handler that leaves create mode and opens the given client in the editor, also marking
 * that client as the selected one.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Client

internal class ClientItemEdit(
    private val client: Client,
    private val creatingState: MutableState<Boolean>,
    private val selectedClientIdState: MutableState<String?>,
    private val editingClientState: MutableState<Client?>,
) : () -> Unit {
    override fun invoke() {
        creatingState.value = false
        selectedClientIdState.value = client.id
        editingClientState.value = client
    }
}
