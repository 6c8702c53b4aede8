package com.draleria.shared.model

/**
 * Recorrido de cable entre dos puntos del plano, con sus alturas y el tramo troncal.
 */
data class CableRun(
    val x1: Float,
    val y1: Float,
    val h1: Float,
    val x2: Float,
    val y2: Float,
    val h2: Float,
    val trunk: Float
)
