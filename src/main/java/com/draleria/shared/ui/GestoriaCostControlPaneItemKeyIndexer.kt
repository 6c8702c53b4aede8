/*
 * Turns a per-item key lambda into an index-based one by reading items[index].
 */
package com.draleria.shared.ui

internal class GestoriaCostControlPaneItemKeyIndexer(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
