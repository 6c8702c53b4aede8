/*
 * Holds one x, y coordinate pair, where both values default to zero.
 */
package com.draleria.shared.model

data class SiteCircuitPoint(
    val x: Float = 0f,
    val y: Float = 0f
)
