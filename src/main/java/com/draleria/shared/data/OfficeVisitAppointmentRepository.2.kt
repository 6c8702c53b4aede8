package com.draleria.shared.data

import com.draleria.shared.model.VisitAppointment
import dev.gitlive.firebase.firestore.DocumentSnapshot

/**
 * Builds the stored fields. The id is left out, and blank clientId or budgetId are written as null
 * so they never store an empty link. Text fields are trimmed.
 */
private fun VisitAppointment.toFirestoreMap(): Map<String, Any?> = mapOf(
    "clientId" to clientId?.takeIf { it.isNotBlank() },
    "clientName" to clientName.trim(),
    "phone" to phone.trim(),
    "address" to address.trim(),
    "postalCode" to postalCode.trim(),
    "city" to city.trim(),
    "startAtMillis" to startAtMillis,
    "durationMinutes" to durationMinutes,
    "notes" to notes.trim(),
    "status" to status,
    "budgetId" to budgetId?.takeIf { it.isNotBlank() },
    "reminderMinutesBefore" to reminderMinutesBefore,
    "createdAtMillis" to createdAtMillis,
    "updatedAtMillis" to updatedAtMillis,
)

/**
 * Missing fields fall back to defaults, so older or partial documents still load. A stored
 * duration of 5 reads as 15, and a negative reminder reads as 0.
 */
private fun DocumentSnapshot.toVisitAppointment(): VisitAppointment = VisitAppointment(
    id = id,
    clientId = get<String?>("clientId")?.takeIf { it.isNotBlank() },
    clientName = get<String?>("clientName").orEmpty(),
    phone = get<String?>("phone").orEmpty(),
    address = get<String?>("address").orEmpty(),
    postalCode = get<String?>("postalCode").orEmpty(),
    city = get<String?>("city").orEmpty(),
    startAtMillis = get<Long?>("startAtMillis") ?: 0L,
    durationMinutes = (get<Long?>("durationMinutes") ?: 60L).toInt().coerceAtLeast(15),
    notes = get<String?>("notes").orEmpty(),
    status = get<String?>("status") ?: "scheduled",
    budgetId = get<String?>("budgetId")?.takeIf { it.isNotBlank() },
    reminderMinutesBefore = (get<Long?>("reminderMinutesBefore") ?: 60L).toInt().coerceAtLeast(0),
    createdAtMillis = get<Long?>("createdAtMillis") ?: 0L,
    updatedAtMillis = get<Long?>("updatedAtMillis") ?: 0L,
)
