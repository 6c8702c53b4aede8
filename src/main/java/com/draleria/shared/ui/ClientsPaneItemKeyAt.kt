/*
 * Maps a list index to the key of the client at that position.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Client

internal class ClientsPaneItemKeyAt(
    private val key: (Client) -> Any,
    private val items: List<Client>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
