/*
 * Turns a per-item content-type lambda into an index-based (Int) -> Any? function by looking up
 * the item at that index, either for catalog items or for untyped lists.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.CatalogItem

internal class CatalogItemContentTypeAt(
    private val contentType: (CatalogItem) -> Any?,
    private val items: List<CatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * A null item is passed straight to contentType, which must accept it.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
