/*
 * Holds a text placed at an x, y position, identified by id.
 */
package com.draleria.shared.model

data class SiteLabel(
    val id: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val text: String = ""
)
