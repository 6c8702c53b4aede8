/*
 * Holds a serializable site plan: a grid spacing, a version number and lists of walls, bounds,
 * labels, symbols and circuits.
 */
package com.draleria.shared.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field,
 * even an empty object.
 */
@Serializable
internal data class SitePlanDto(
    val version: Int = 2,
    val gridMeters: Double = 0.5,
    val walls: List<SiteWallDto> = emptyList(),
    val bounds: List<SiteBoundDto> = emptyList(),
    val labels: List<SiteLabelDto> = emptyList(),
    val symbols: List<SiteSymbolDto> = emptyList(),
    val circuits: List<SiteCircuitDto> = emptyList(),
)
