package com.draleria.shared.ui

/**
 * Caja en planta (x1,z1)-(x2,z2), de altura y0..y1.
 */
private data class Band(
    val x1: Float,
    val z1: Float,
    val x2: Float,
    val z2: Float,
    val y0: Float,
    val y1: Float,
)
