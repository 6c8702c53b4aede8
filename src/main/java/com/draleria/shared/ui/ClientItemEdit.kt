package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Client

internal class ClientItemEdit(
    private val client: Client,
    private val creatingDelegate: MutableState<Boolean>,
    private val selectedClientIdDelegate: MutableState<String?>,
    private val editingClientDelegate: MutableState<Client?>,
) : () -> Unit {
    override fun invoke() {
        creatingDelegate.value = false
        // Selects the client as well, so it stays selected after editing is cleared.
        selectedClientIdDelegate.value = client.id
        editingClientDelegate.value = client
    }
}
