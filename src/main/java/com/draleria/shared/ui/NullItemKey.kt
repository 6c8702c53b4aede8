package com.draleria.shared.ui

/** Named items(key = null) key function. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, whatever its value or type.
     */
    override fun invoke(it: Any?): Any? = null
}
