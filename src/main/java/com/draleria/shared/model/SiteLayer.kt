package com.draleria.shared.model

/**
 * Capa de un elemento sobre el plano de la obra: lo que YA hay en el piso
 * es inventario (no se presupuesta) y lo que se INSTALA es trabajo nuevo
 * (sí cuenta en materiales).
 */
enum class SiteLayer(val storage: String, val label: String, val shortLabel: String, val hint: String) {
    EXISTING(
        storage = "existing",
        label = "Ya hay en obra",
        shortLabel = "Ya hay",
        hint = "Inventario: lo que ya está. No se presupuesta."
    ),
    PROPOSED(
        storage = "proposed",
        label = "A instalar",
        shortLabel = "A instalar",
        hint = "Trabajo nuevo: sí cuenta en materiales del plano."
    );

    companion object {
        /**
         * Null or unrecognised values become PROPOSED, so such items are treated as new work;
         * storage strings must not change once saved.
         */
        fun fromStorage(value: String?): SiteLayer =
            entries.firstOrNull { it.storage == value } ?: PROPOSED
    }
}
