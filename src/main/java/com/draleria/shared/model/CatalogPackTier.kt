/*
 * Three price levels for packs, each with long and short labels.
 */
package com.draleria.shared.model

enum class CatalogPackTier(val label: String, val shortLabel: String) {
    BASIC("Precio básico", "Básico"),
    MID("Precio medio", "Medio"),
    HIGH("Precio gama alta", "Gama alta");
}
