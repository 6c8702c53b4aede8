/*
 * Maps a list index to the content type of the client at that position.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Client

internal class ClientsPaneItemContentTypeAt(
    private val contentType: (Client) -> Any?,
    private val items: List<Client>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
