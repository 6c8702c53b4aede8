package com.draleria.shared.ui

/**
 * Valor por defecto de LazyColumn para cada elemento: siempre null.
 */
internal object PersonalCrewsItemKeyDefault : (Any?) -> Any? {
    /**
     * A null key for every item makes the list fall back to position-based keys.
     */
    override fun invoke(it: Any?): Any? = null
}
