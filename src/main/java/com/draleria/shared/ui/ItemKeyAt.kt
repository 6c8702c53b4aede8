/*
 * Turns a per-item key lambda into an index-based function. The catalog form returns non-null
 * keys. The untyped form is declared Any? but key always returns Any.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.CatalogItem

internal class CatalogItemKeyAt(
    private val key: (CatalogItem) -> Any,
    private val items: List<CatalogItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
