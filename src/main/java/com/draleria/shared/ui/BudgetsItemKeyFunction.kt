/*
 * Turns an item index into its budget's key by lookup in items.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Budget

internal class BudgetsItemKeyFunction(
    private val key: (Budget) -> Any,
    private val items: List<Budget>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
