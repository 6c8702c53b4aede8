/*
 * Renders one row of the clients list by looking up the client at the given index and showing a
 * card with a selected flag and two click handlers. The card is marked selected only when no
 * create or edit form is open and its id matches the selected id.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draleria.shared.model.Client

internal class ClientsPaneItemContent(
    private val items: List<Client>,
    private val creatingState: MutableState<Boolean>,
    private val editingClientState: MutableState<Client?>,
    private val selectedClientIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val client = items[index]
        ClientListCard(
            client,
            !creatingState.value &&
                editingClientState.value == null &&
                selectedClientIdState.value == client.id,
            remember(client) {
                ClientItemToggleSelection(
                    client,
                    creatingState,
                    editingClientState,
                    selectedClientIdState,
                )
            },
            remember(client) {
                ClientItemEdit(
                    client,
                    creatingState,
                    selectedClientIdState,
                    editingClientState,
                )
            },
        )
    }
}
