/*
 * Maps a door's swing between its stored key and Spanish label; null or unknown keys read as
 * INWARD.
 */
package com.draleria.shared.model

enum class DoorSwing(val storage: String, val label: String) {
    INWARD("in", "Hacia dentro"),
    OUTWARD("out", "Hacia fuera");

    companion object {
        fun fromStorage(value: String?): DoorSwing =
            entries.find { it.storage == value } ?: INWARD
    }
}
