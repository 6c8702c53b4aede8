package com.draleria.shared.ui

internal object ClientsPaneItemsNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no key is supplied.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
