package com.draleria.shared.ui

internal object BudgetsItemNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(item: Any?): Any? = null
}
