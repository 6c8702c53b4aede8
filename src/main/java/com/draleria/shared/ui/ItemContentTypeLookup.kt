/*
 * Returns the content type computed for the supplier at the given list index.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Supplier

internal class ItemContentTypeLookup(private val contentType: (Supplier) -> Any?, private val items: List<Supplier>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
