package com.draleria.shared.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Unlike ItemKeyAt, contentType may return null; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
