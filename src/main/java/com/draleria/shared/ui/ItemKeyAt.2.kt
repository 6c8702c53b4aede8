package com.draleria.shared.ui

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must be within items, and key must never return null.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
