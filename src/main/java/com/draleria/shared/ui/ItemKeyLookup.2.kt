package com.draleria.shared.ui

import com.draleria.shared.model.Supplier

/**
 * Index must be within items; the key comes from that supplier.
 */
private class ItemKeyLookup(private val key: (Supplier) -> Any, private val items: List<Supplier>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
