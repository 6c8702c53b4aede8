package com.draleria.shared.ui

/**
 * Valor por defecto de LazyColumn para cada elemento: siempre null.
 */
internal object PersonalCrewsNullContentType : (Any?) -> Any? {
    /**
     * A null content type for every item puts all rows in one type.
     */
    override fun invoke(item: Any?): Any? = null
}
