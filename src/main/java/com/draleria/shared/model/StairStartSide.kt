package com.draleria.shared.model

/** Lado desde el que arranca el primer tramo de la escalera. */
enum class StairStartSide(val storage: String, val label: String) {
    LEFT("izq", "Izquierda"),
    RIGHT("der", "Derecha");

    companion object {
        /**
         * Null or unrecognised stored values fall back to LEFT instead of failing.
         */
        fun fromStorage(value: String?) = entries.firstOrNull { it.storage == value } ?: LEFT
    }
}
