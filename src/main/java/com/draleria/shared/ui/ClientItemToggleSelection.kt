package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Client

internal class ClientItemToggleSelection(
    private val client: Client,
    private val creatingDelegate: MutableState<Boolean>,
    private val editingClientDelegate: MutableState<Client?>,
    private val selectedClientIdDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Create and edit modes end first, since a card shows as selected only when neither is
        // active.
        creatingDelegate.value = false
        editingClientDelegate.value = null
        val cur = selectedClientIdDelegate.value
        // Tapping the selected client again clears the selection.
        selectedClientIdDelegate.value = if (cur == client.id) null else client.id
    }
}
