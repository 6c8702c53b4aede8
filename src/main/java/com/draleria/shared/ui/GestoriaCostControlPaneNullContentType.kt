/*
 * Content-type lambda that returns null for every item, so all items share one type.
 */
package com.draleria.shared.ui

internal object GestoriaCostControlPaneNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
