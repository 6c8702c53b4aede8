package com.draleria.shared.ui

/**
 * Maps every item, null or not, to a null key.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
