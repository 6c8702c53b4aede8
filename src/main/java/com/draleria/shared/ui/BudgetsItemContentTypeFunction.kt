/*
 * Maps a list index to its budget's content type, for lazy-list callbacks that only receive
 * indices.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Budget

internal class BudgetsItemContentTypeFunction(
    private val contentType: (Budget) -> Any?,
    private val items: List<Budget>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
