/*
 * Holds one positioned, rotated item with metre-based size, optional wall and door fields, a note
 * and a mount height, for kotlinx.serialization.
 */
package com.draleria.shared.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key; width defaults to 0.8,
 * while other numbers default to zero.
 */
@Serializable
internal data class SiteSymbolDto(
    val id: String = "",
    val kind: String = "",
    val layer: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val rotationDeg: Double = 0.0,
    val widthMeters: Double = 0.8,
    val depthMeters: Double = 0.0,
    val wallId: String = "",
    val doorHinge: String = "",
    val doorSwing: String = "",
    val note: String = "",
    val mountHeightMeters: Double = 0.0,
)
