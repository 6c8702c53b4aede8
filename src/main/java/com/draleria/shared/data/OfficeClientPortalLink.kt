/*
 * Holds a client portal link with its expiry time in milliseconds.
 */
package com.draleria.shared.data

data class OfficeClientPortalLink(
    val linkId: String = "",
    val url: String = "",
    val expiresAtMillis: Long = 0L,
)
