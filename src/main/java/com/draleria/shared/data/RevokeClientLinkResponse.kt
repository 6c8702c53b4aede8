package com.draleria.shared.data

import kotlinx.serialization.Serializable

/**
 * Response of the revokeClientLink callable: how many links were revoked; missing reads as 0.
 */
@Serializable
internal data class RevokeClientLinkResponse(
    val revoked: Int = 0,
)
