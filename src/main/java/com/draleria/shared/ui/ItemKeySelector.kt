/*
 * Turns an item-based key lambda into an index-based one. An index outside the list throws.
 */
package com.draleria.shared.ui

internal class ItemKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
