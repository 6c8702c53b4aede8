package com.draleria.shared.model

import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Muro del croquis: segmento de pared de `x1,y1` a `x2,y2` en metros del plano. [role] clasifica
 * el muro, "maestra" por defecto. [bulgeM] es el abombado del tramo en metros.
 */
data class SiteWall(
    val id: String = "",
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val role: String = "maestra",
    val bulgeM: Float = 0f,
) {
    /**
     * Straight endpoint distance, ignoring bulgeM: (0,0) to (3,4) gives 5 m; coincident endpoints
     * give 0.
     */
    fun lengthMeters(): Float = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

    /** Ángulo del tramo en grados. */
    fun angleDeg(): Float =
        Math.toDegrees(atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())).toFloat()
}
