/*
 * Stores and reads the signed-in user's visit appointments in Firestore under
 * users/{uid}/visitAppointments. Each method first resolves the current user id, and each write
 * first calls OfficeSession.requireWritable. Writes run inside runCatching, so validation and
 * Firestore errors come back as failed Results instead of being thrown. Appointments become a
 * field map on write and are rebuilt from snapshots on read. Both directions raise duration to at
 * least 15 minutes and reminder to at least 0. After creation, status changes from "scheduled" to
 * "cancelled" or "done" through single-field updates.
 */
package com.draleria.shared.data

import com.google.firebase.firestore.Query
import com.draleria.shared.model.VisitAppointment
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfficeVisitAppointmentRepository {

    /**
     * Throws IllegalStateException when nobody is signed in. The write methods turn this into a
     * failed Result, but observeAppointments lets it reach its caller.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: error("Debes iniciar sesión.")

    private fun collection(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("visitAppointments")

    fun observeAppointments(): Flow<List<VisitAppointment>> {
        val uid = requireUid()
        // Documents are sorted by start time, oldest first, and each snapshot remaps every
        // document, so each emission carries the whole list.
        return collection(uid)
            .orderBy("startAtMillis", Query.Direction.ASCENDING)
            .snapshots
            .map { snapshot -> snapshot.documents.map { it.toVisitAppointment() } }
    }

    suspend fun createAppointment(appointment: VisitAppointment): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        // A visit needs a non-blank client name or a non-blank client id. A whitespace-only id
        // with a blank name fails.
        require(appointment.clientName.isNotBlank() || !appointment.clientId.isNullOrBlank()) {
            "Indica el cliente o un nombre para la visita."
        }
        require(appointment.startAtMillis > 0) { "Elige fecha y hora." }
        val now = System.currentTimeMillis()
        val ref = collection(uid).document
        // Status is always forced to "scheduled", whatever the caller passed. For example, a
        // duration of 10 is stored as 15, and a reminder of -5 is stored as 0.
        val saved = appointment.copy(
            id = ref.id,
            durationMinutes = appointment.durationMinutes.coerceAtLeast(15),
            status = "scheduled",
            reminderMinutesBefore = appointment.reminderMinutesBefore.coerceAtLeast(0),
            createdAtMillis = now,
            updatedAtMillis = now
        )
        // With merge = false the new document replaces any existing data entirely.
        ref.set(saved.toFirestoreMap(), merge = false)
        ref.id
    }

    suspend fun updateAppointment(appointment: VisitAppointment): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(appointment.id.isNotBlank()) { "Falta el id de la cita." }
        require(appointment.startAtMillis > 0) { "Elige fecha y hora." }
        // The caller's status and createdAtMillis are kept as given, and the whole document is
        // overwritten. Passing a freshly built object would therefore reset those fields.
        val saved = appointment.copy(
            durationMinutes = appointment.durationMinutes.coerceAtLeast(15),
            reminderMinutesBefore = appointment.reminderMinutesBefore.coerceAtLeast(0),
            updatedAtMillis = System.currentTimeMillis()
        )
        collection(uid).document(appointment.id).set(saved.toFirestoreMap(), merge = false)
    }

    suspend fun cancelAppointment(id: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(id.isNotBlank())
        // Only status and the update time change. Firestore's update fails if the document does
        // not exist.
        collection(uid).document(id).update(
            mapOf("status" to "cancelled", "updatedAtMillis" to System.currentTimeMillis())
        )
    }

    suspend fun markDone(id: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(id.isNotBlank())
        collection(uid).document(id).update(
            mapOf("status" to "done", "updatedAtMillis" to System.currentTimeMillis())
        )
    }
}

/**
 * The id is not written as a field, because it lives in the document path. Blank clientId and
 * budgetId are stored as null, and text fields are trimmed.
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
 * Missing fields fall back to defaults: duration 60, reminder 60, status "scheduled", timestamps
 * 0. Numbers are read as Long and narrowed to Int. For example, a stored duration of 5 is read
 * back as 15.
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
