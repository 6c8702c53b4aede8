package com.draleria.shared.ui

/** Devuelve siempre null para cualquier elemento. */
object NullItemKey : ((Any?) -> Any?) {
    /**
     * Ignores its argument, so any item, null included, gives null.
     */
    override fun invoke(it: Any?): Any? = null
}
