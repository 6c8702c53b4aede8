/*
 * Holds an incident's text and start time, linked to a session through sessionId.
 */
package com.draleria.shared.ui

internal data class DeskTimeIncident(
    val id: String,
    val title: String,
    val detail: String,
    val sessionId: String,
    val startedAtMillis: Long,
)
