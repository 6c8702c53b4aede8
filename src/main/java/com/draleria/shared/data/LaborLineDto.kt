/*
 * Serializable labor line record; every property has a default, so absent fields decode as empty,
 * zero or null.
 */
package com.draleria.shared.data

import kotlinx.serialization.Serializable

@Serializable
internal data class LaborLineDto(
    val id: String = "",
    val description: String = "",
    val hours: Double = 0.0,
    val partidaId: String? = null,
    val quantity: Double = 0.0,
    val unit: String = "",
    val unitPrice: Double = 0.0
)
