package com.draleria.shared.data

import androidx.compose.runtime.internal.StabilityInferred
import com.google.firebase.firestore.Query
import com.draleria.shared.model.OfficeStockItem
import com.draleria.shared.model.OfficeStockMovement
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow

@StabilityInferred(parameters = 1)
class OfficeStockRepository {

    /**
     * Throws IllegalStateException when signed out, before any query is built.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: error("Debes iniciar sesión.")

    fun observeItems(): Flow<List<OfficeStockItem>> {
        // The uid is read once here; a later sign-in or sign-out does not retarget the returned
        // flow.
        val uid = requireUid()
        // Firestore's ordering is case-sensitive, so "Zinc" sorts before "abrazadera", unlike the
        // lowercase sort used for workers.
        val snapshots = Firebase.firestore
            .collection("users")
            .document(uid)
            .collection("stockItems")
            .orderBy("name", direction = Query.Direction.ASCENDING)
            .snapshots

        return ItemsSnapshotFlow(snapshots)
    }

    fun observeMovements(itemId: String): Flow<List<OfficeStockMovement>> {
        val uid = requireUid()
        // Newest first, capped at 40 movements for this item; the equality filter plus ordering on
        // another field needs a Firestore composite index.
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
