package com.draleria.shared.ui

import com.draleria.shared.model.Supplier

/** Named item-key function capturing the list and the key lambda. */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

/**
 * Index must be within items; the key comes from that supplier.
 */
internal class SupplierItemKeyLookup(private val key: (Supplier) -> Any, private val items: List<Supplier>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
