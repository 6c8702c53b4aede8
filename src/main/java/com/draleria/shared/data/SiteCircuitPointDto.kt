/*
 * Serializable x/y point; both coordinates fall back to zero when absent.
 */
package com.draleria.shared.data

import kotlinx.serialization.Serializable

@Serializable
data class SiteCircuitPointDto(
    val x: Double = 0.0,
    val y: Double = 0.0
)
