/*
 * Gives each landing side a persisted storage key, a label and a hint. fromStorage reads a stored
 * key back.
 */
package com.draleria.shared.model

/**
 * De qué lado del tramo queda el rellano.
 */
enum class StairAccess(val storage: String, val label: String, val hint: String) {
    FROM_TOP(
        "acceso_arriba",
        "Acceso arriba",
        "Rellano contra la pared de abajo del plano",
    ),
    FROM_BOTTOM(
        "acceso_abajo",
        "Acceso abajo",
        "Rellano contra la pared de arriba del plano",
    );

    companion object {
        /**
         * Null or unrecognised keys such as "acceso_lateral" default to FROM_TOP.
         */
        fun fromStorage(value: String?): StairAccess =
            entries.firstOrNull { it.storage == value } ?: FROM_TOP
    }
}
