package com.draleria.shared.model

/** Tipo de trazado del hueco de escalera. */
enum class StairWellType(val storage: String, val label: String) {
    STRAIGHT("recta", "Recta"),
    U_SHAPE("u", "En U"),
    SPIRAL("caracol", "Caracol");

    companion object {
        /**
         * Null or unknown stored values fall back to U_SHAPE, the StairWellSpec default.
         */
        fun fromStorage(value: String?) = entries.firstOrNull { it.storage == value } ?: U_SHAPE
    }
}
