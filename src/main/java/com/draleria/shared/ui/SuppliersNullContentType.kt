package com.draleria.shared.ui

/**
 * Content-type function that always returns null, whatever it is given.
 */
internal object SuppliersNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
