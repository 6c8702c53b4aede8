/*
 * Immutable value holding a zone key, its postal and city labels, and a count.
 */
package com.draleria.shared.ui

internal data class ClientZone(
    val key: String,
    val postalLabel: String,
    val cityLabel: String,
    val count: Int,
)
