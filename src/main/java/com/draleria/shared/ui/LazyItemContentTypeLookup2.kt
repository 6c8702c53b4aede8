package com.draleria.shared.ui

class LazyItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
