package com.draleria.shared.ui

/** Named items(contentType = { null }) content-type function. */
object NullItemContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, whatever its value or type.
     */
    override fun invoke(item: Any?): Any? = null
}
