/*
 * Manages the signed-in user's price catalog, stored as documents under their Firestore user
 * record. It offers a live stream sorted by description, a one-shot read, and create, update,
 * delete and bulk-seed calls. Each write method calls OfficeSession.requireWritable() before it
 * touches data. The suspend calls wrap any thrown error in a Result through runCatching, while
 * observeCatalog throws directly.
 */
package com.draleria.shared.data

import com.draleria.shared.model.CatalogItem
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.Direction
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Catálogo de precios del despacho en `users/{uid}/catalogItems/{itemId}`.
 *
 * Reutiliza [CatalogItem], la normalización y los mapeos a Firestore del módulo común.
 */
class OfficeCatalogRepository {

    /**
     * This throws instead of returning null, so inside runCatching a missing sign-in becomes a
     * failed Result, but in observeCatalog it propagates to the caller.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid
            ?: throw IllegalStateException("Debes iniciar sesión.")

    private fun catalog(uid: String) =
        Firebase.firestore.collection("users")
            .document(uid)
            .collection("catalogItems")

    fun observeCatalog(): Flow<List<CatalogItem>> {
        val uid = requireUid()
        return catalog(uid)
            .orderBy("description", Direction.ASCENDING)
            .snapshots
            .map { snap -> snap.documents.map { it.toCatalogItem() } }
    }

    suspend fun createItem(item: CatalogItem): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        if (item.description.trim().isBlank()) {
            throw IllegalArgumentException("Indica la descripción.")
        }
        val now = System.currentTimeMillis()
        val norm = item.normalized()
        // Marca cuándo se asignó el precio (se conserva si ya venía fijado).
        val priceAt = when {
            norm.priceUpdatedAtMillis > 0L -> norm.priceUpdatedAtMillis
            norm.hasAssignedPrice() -> now
            else -> 0L
        }
        val data = norm.copy(
            priceUpdatedAtMillis = priceAt,
        ).toFirestoreMap()
        // Calling document with no argument yields a reference with a generated id, which is
        // returned once set completes.
        val ref = catalog(uid).document
        ref.set(data)
        ref.id
    }

    suspend fun updateItem(item: CatalogItem): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        if (item.id.isBlank()) throw IllegalArgumentException("Falta el id.")
        if (item.description.trim().isBlank()) {
            throw IllegalArgumentException("Indica la descripción.")
        }
        // set replaces the whole document, and unlike createItem this path never fills in
        // priceUpdatedAtMillis, so it stores whatever the normalized item carries.
        catalog(uid).document(item.id).set(item.normalized().toFirestoreMap())
    }

    suspend fun deleteItem(itemId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(itemId.isNotBlank())
        catalog(uid).document(itemId).delete()
    }

    suspend fun getCatalogItemsOnce(): Result<List<CatalogItem>> = runCatching {
        val uid = requireUid()
        catalog(uid)
            .orderBy("description", Direction.ASCENDING)
            .get()
            .documents
            .map { it.toCatalogItem() }
    }

    /**
     * Crea las entradas de [stubs] que aún no existen y devuelve cuántas se crearon.
     * No pisa entradas existentes (mismo [CatalogItem.id]) y omite las de id en blanco.
     */
    suspend fun ensurePlanCatalogStubs(stubs: List<CatalogItem>): Result<Int> = runCatching {
        // Because this return comes before the writable and sign-in checks, an empty list succeeds
        // with 0 even when signed out.
        if (stubs.isEmpty()) return@runCatching 0
        OfficeSession.requireWritable()
        val uid = requireUid()
        val col = catalog(uid)
        var created = 0
        val now = System.currentTimeMillis()
        for (stub in stubs) {
            if (stub.id.isBlank()) continue
            val ref = col.document(stub.id)
            // Each stub costs one read, and existing ids are skipped, so their stored fields stay
            // untouched.
            val snap = ref.get()
            if (snap.exists) continue
            // hasAssignedPrice is checked on the raw stub before normalized, whereas createItem
            // checks the normalized item.
            val data = stub
                .copy(
                    priceUpdatedAtMillis = if (stub.hasAssignedPrice()) now else 0L,
                )
                .normalized()
                .toFirestoreMap()
            ref.set(data)
            created += 1
        }
        created
    }
}
