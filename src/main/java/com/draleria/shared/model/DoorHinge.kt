/*
 * Maps a door's hinge side between its stored key and Spanish label; null or unknown keys read as
 * LEFT.
 */
package com.draleria.shared.model

enum class DoorHinge(val storage: String, val label: String) {
    LEFT("left", "Izquierda"),
    RIGHT("right", "Derecha");

    companion object {
        fun fromStorage(value: String?): DoorHinge =
            entries.find { it.storage == value } ?: LEFT
    }
}
