package com.draleria.shared.data

import kotlinx.serialization.Serializable

/**
 * Keys match the bound map written by SitePlan.toFirestoreMap; a missing key decodes to its default.
 */
@Serializable
internal data class SiteBoundDto(
    val id: String = "",
    val x1: Double = 0.0,
    val y1: Double = 0.0,
    val x2: Double = 0.0,
    val y2: Double = 0.0,
    val layer: String = "",
    val heightM: Double = 0.0,
    val fenceKind: String = "",
)
