/*
 * Holds one visit appointment as an immutable value whose fields all have defaults, so it can be
 * built with no arguments; status starts as scheduled, duration and reminder as 60 minutes.
 */
package com.draleria.shared.model

data class VisitAppointment(
    val id: String = "",
    val clientId: String? = null,
    val clientName: String = "",
    val phone: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val startAtMillis: Long = 0L,
    val durationMinutes: Int = 60,
    val notes: String = "",
    val status: String = VisitAppointmentStatus.SCHEDULED,
    val budgetId: String? = null,
    val reminderMinutesBefore: Int = 60,
    val createdAtMillis: Long = 0L,
    val updatedAtMillis: Long = 0L
)
