package com.draleria.shared.ui

class LazyItemKeyLookup2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns an index into its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
