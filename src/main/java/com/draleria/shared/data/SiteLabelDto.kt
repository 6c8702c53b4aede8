/*
 * Holds one serializable text label placed at an x, y position.
 */
package com.draleria.shared.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys.
 */
@Serializable
internal data class SiteLabelDto(
    val id: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val text: String = ""
)
