package com.draleria.shared.ui

internal object BudgetsItemDefaultKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(it: Any?): Any? = null
}
