/*
 * Turns an item-based content-type lambda into an index-based one by reading the item at that
 * index.
 */
package com.draleria.shared.ui

internal class ItemContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
