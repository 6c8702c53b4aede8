/*
 * Gives each trade a persisted storage key and two display labels, a full one and a short one.
 * fromStorage turns a stored key back into a trade.
 */
package com.draleria.shared.model

/**
 * Oficio responsable de un elemento/línea del plano.
 */
enum class SiteTrade(val storage: String, val label: String, val shortLabel: String) {
    OPENING("opening", "Vanos", "Vanos"),
    ELECTRICAL("electrical", "Electricidad", "Elec"),
    MASONRY("masonry", "Albañilería", "Alba"),
    PAINT("paint", "Pintura", "Pint"),
    PLADUR("pladur", "Pladur", "Pladur"),
    METALWORK("metalwork", "Cerrajería / hierro", "Hierro"),
    HVAC("hvac", "Clima / AC", "Clima"),
    PLUMBING("plumbing", "Fontanería", "Font"),
    KITCHEN("kitchen", "Cocina", "Cocina"),
    GARDEN("garden", "Jardín", "Jard");

    companion object {
        /**
         * Matches storage exactly and case-sensitively. Null, empty or unknown values fall back to
         * ELECTRICAL, so "Masonry" yields ELECTRICAL, not MASONRY.
         */
        fun fromStorage(value: String?): SiteTrade =
            entries.firstOrNull { it.storage == value } ?: ELECTRICAL
    }
}
