/*
 * Reads and writes the signed-in user's clients in Firestore under users/{uid}/clients. Every
 * operation first resolves the uid through requireUid, and both writers also call
 * OfficeSession.requireWritable before touching data. observeClients streams the collection sorted
 * by name, while createClient and updateClient trim each text field and return any failure as a
 * Result instead of throwing.
 */
package com.draleria.shared.data

import com.google.firebase.firestore.Query
import com.draleria.shared.model.Client
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persistencia de clientes en `users/{uid}/clients`.
 */
class OfficeClientRepository {

    /**
     * Throws when no user is signed in: the writers' runCatching turns this into a failed Result,
     * but observeClients throws straight to its caller.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: throw IllegalStateException("Debes iniciar sesión.")

    private fun clients(uid: String) = Firebase.firestore
        .collection("users").document(uid).collection("clients")

    fun observeClients(): Flow<List<Client>> {
        val uid = requireUid()
        // The uid is read once, when the flow is built, so a later sign-in change does not
        // retarget this stream.
        return clients(uid).orderBy("name", Query.Direction.ASCENDING).snapshots.map { snap ->
            snap.documents.map { it.toClient() }
        }
    }

    suspend fun createClient(client: Client): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        // The check runs on the trimmed name, so "   " fails with this message while "  Ana " is
        // stored as "Ana".
        require(client.name.trim().isNotBlank()) { "Indica el nombre del cliente." }
        val now = System.currentTimeMillis()
        // Reading the property without an id gives a reference with a generated id, which the
        // function returns at the end.
        val ref = clients(uid).document
        ref.set(
            mapOf(
                "name" to client.name.trim(),
                "phone" to client.phone.trim(),
                "address" to client.address.trim(),
                "postalCode" to client.postalCode.trim(),
                "city" to client.city.trim(),
                "notes" to client.notes.trim(),
                "email" to client.email.trim(),
                "createdAt" to now,
                "updatedAt" to now
            )
        )
        // Incremento del contador (best-effort, no bloquea el alta si falla).
        runCatching {
            val userRef = Firebase.firestore.collection("users").document(uid)
            // A missing counter counts as 0, so the first client sets clientsCount to 1, and the
            // inner runCatching swallows any failure here.
            val current = userRef.get().get<Long?>("clientsCount") ?: 0L
            userRef.update(mapOf("clientsCount" to (current + 1), "updatedAt" to now))
        }
        ref.id
    }

    /**
     * Actualiza un cliente ya existente. Solo escribe los campos en-app
     * y, a diferencia del alta, no incrementa `clientsCount`.
     */
    suspend fun updateClient(client: Client): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(client.id.isNotBlank()) { "Falta el id del cliente." }
        require(client.name.trim().isNotBlank()) { "Indica el nombre del cliente." }
        val now = System.currentTimeMillis()
        // update leaves createdAt as it is and fails if the document does not exist.
        clients(uid).document(client.id).update(
            mapOf(
                "name" to client.name.trim(),
                "phone" to client.phone.trim(),
                "address" to client.address.trim(),
                "postalCode" to client.postalCode.trim(),
                "city" to client.city.trim(),
                "notes" to client.notes.trim(),
                "email" to client.email.trim(),
                "updatedAt" to now
            )
        )
    }
}
