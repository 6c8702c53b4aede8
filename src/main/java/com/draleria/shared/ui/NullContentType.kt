/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.draleria.shared.ui

internal data object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
