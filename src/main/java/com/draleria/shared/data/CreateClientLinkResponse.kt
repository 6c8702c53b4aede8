/*
 * Serializable link response; every field has a default, so input lacking a field still decodes.
 */
package com.draleria.shared.data

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateClientLinkResponse(
    val linkId: String = "",
    val url: String = "",
    val expiresAtMillis: Long = 0L,
)
