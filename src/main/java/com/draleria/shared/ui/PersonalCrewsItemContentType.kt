/*
 * Turns a per-item content type function into an index-based lookup over items.
 */
package com.draleria.shared.ui

internal class PersonalCrewsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
