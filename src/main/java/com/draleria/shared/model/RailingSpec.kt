package com.draleria.shared.model

/**
 * Parámetros del elemento "pasamanos": altura de la baranda y separación
 * [barSpacingM] entre sus barras verticales.
 */
data class RailingSpec(
    val heightM: Float = 1.0f,       // altura de la baranda (barras verticales)
    val barSpacingM: Float = 0.12f   // separación entre barras verticales
)
