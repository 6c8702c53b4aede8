/*
 * Gives every item a null content type, whatever the input.
 */
package com.draleria.shared.ui

internal object CatalogDesktopPaneNullContentType : (Any) -> Nothing? {
    override fun invoke(input: Any): Nothing? = null
}
