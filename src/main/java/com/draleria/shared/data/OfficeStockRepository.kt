/*
 * Reads the signed-in user's stock data from Firestore under users/{uid} and exposes it as flows
 * of model lists. Each observe method orders a subcollection query, takes its snapshots and wraps
 * them in an adapter whose collector maps every document through the converters below. Those
 * converters fall back to empty, zero or null values when a field is missing.
 */
package com.draleria.shared.data

import com.google.firebase.firestore.Query
import com.draleria.shared.model.OfficeStockItem
import com.draleria.shared.model.OfficeStockMovement
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow

class OfficeStockRepository {

    /**
     * Throws IllegalStateException when nobody is signed in; the observe methods call it at once,
     * so this fails when a flow is requested, not when it is collected.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: error("Debes iniciar sesión.")

    fun observeItems(): Flow<List<OfficeStockItem>> {
        val uid = requireUid()
        val snapshots = Firebase.firestore
            .collection("users")
            .document(uid)
            .collection("stockItems")
            .orderBy("name", direction = Query.Direction.ASCENDING)
            .snapshots

        return ItemsSnapshotFlow(snapshots)
    }

    /**
     * Yields at most the 40 newest movements of one item, newest first by createdAtMillis.
     */
    fun observeMovements(itemId: String): Flow<List<OfficeStockMovement>> {
        val uid = requireUid()
        val snapshots = Firebase.firestore
            .collection("users")
            .document(uid)
            .collection("stockMovements")
            .where { "itemId" equalTo itemId }
            .orderBy("createdAtMillis", direction = Query.Direction.DESCENDING)
            .limit(40)
            .snapshots

        return MovementsSnapshotFlow(snapshots)
    }
}

/**
 * A minQuantity that is missing or not above zero becomes null, e.g. 0 gives null and 3 gives 3.0.
 */
internal fun DocumentSnapshot.toOfficeStockItem(): OfficeStockItem {
    return OfficeStockItem(
        id = id,
        name = text("name"),
        unit = text("unit").ifBlank { "ud" },
        quantity = number("quantity"),
        onSiteQuantity = number("onSiteQuantity"),
        minQuantity = numberOrNull("minQuantity")?.takeIf { it > 0.0 },
        notes = text("notes"),
        kind = text("kind").ifBlank { "material" },
        assignedWorkerName = text("assignedWorkerName"),
        assignedCrewName = text("assignedCrewName")
    )
}

internal fun DocumentSnapshot.toOfficeStockMovement(): OfficeStockMovement {
    return OfficeStockMovement(
        id = id,
        itemId = text("itemId"),
        type = text("type").ifBlank { "in" },
        quantity = number("quantity"),
        budgetTitle = text("budgetTitle"),
        clientName = text("clientName"),
        note = text("note"),
        createdAtMillis = longNumber("createdAtMillis")
    )
}

private fun DocumentSnapshot.text(field: String): String = get<String?>(field).orEmpty()

private fun DocumentSnapshot.number(field: String): Double = numberOrNull(field) ?: 0.0

// Numeric fields may be stored either as doubles or as integers.
private fun DocumentSnapshot.numberOrNull(field: String): Double? {
    return runCatching { get<Double?>(field) }.getOrNull()
        ?: runCatching { get<Long?>(field)?.toDouble() }.getOrNull()
}

private fun DocumentSnapshot.longNumber(field: String): Long {
    // Falls back to reading a double and truncating it, so 2.9 becomes 2; anything unreadable
    // gives 0.
    return runCatching { get<Long?>(field) }.getOrNull()
        ?: numberOrNull(field)?.toLong()
        ?: 0L
}
