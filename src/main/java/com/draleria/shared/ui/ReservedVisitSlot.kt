package com.draleria.shared.ui

/**
 * Immutable, module-internal value type; slots with equal time, name and duration compare equal.
 */
internal data class ReservedVisitSlot(val timeHm: String, val clientName: String, val durationMinutes: Int)
