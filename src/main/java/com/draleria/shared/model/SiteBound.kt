package com.draleria.shared.model

import kotlin.math.sqrt

/** Tramo lineal entre (x1, y1) y (x2, y2) del plano, p. ej. un cerramiento. */
data class SiteBound(
    val id: String = "",
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val layer: String = SiteLayer.PROPOSED.storage,
    val heightM: Float = 0f,
    val fenceKind: String = "tela"
) {
    /** Longitud del tramo en metros. */
    fun lengthMeters(): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        // Euclidean distance between the ends; (0,0) to (3,4) gives 5, and coincident ends give 0.
        return sqrt(dx * dx + dy * dy)
    }
}
