/*
 * Serializable circuit record whose fields all have defaults, so kotlinx decoding accepts input
 * with missing keys.
 */
package com.draleria.shared.data

import kotlinx.serialization.Serializable

@Serializable
data class SiteCircuitDto(
    val id: String = "",
    val kind: String = "",
    val points: List<SiteCircuitPointDto> = emptyList(),
    val sectionMm2: Double = 0.0,
    val note: String = ""
)
