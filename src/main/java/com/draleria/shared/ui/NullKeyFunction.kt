package com.draleria.shared.ui

/**
 * Key function that always returns null, whatever it is given.
 */
internal object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
