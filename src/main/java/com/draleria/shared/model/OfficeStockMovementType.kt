/*
 * Defines stock movement type codes and their Spanish display labels.
 */
package com.draleria.shared.model

object OfficeStockMovementType {
    const val IN = "in"
    const val OUT = "out"
    const val ADJUST = "adjust"
    const val CONSUME = "consume"

    /**
     * Unrecognized codes are returned unchanged as their own label.
     */
    fun label(type: String): String = when (type) {
        IN -> "Entrada"
        OUT -> "Traslado a obra"
        ADJUST -> "Ajuste"
        CONSUME -> "Consumido en obra"
        else -> type
    }
}
