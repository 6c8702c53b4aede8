package com.draleria.shared.data

import com.draleria.shared.model.SitePlan
import com.draleria.shared.model.toFirestoreMap

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.firestore.firestore

import kotlinx.serialization.builtins.nullable

/**
 * Lee y guarda el plan de obra ("sitePlan") de un presupuesto del usuario en Firestore.
 */
class OfficeSitePlanRepository {

    private fun requireUid(): String {
        val u = Firebase.auth.currentUser
        return checkNotNull(u?.uid) { "Debes iniciar sesión." }
    }

    private fun budgetDoc(uid: String, budgetId: String) =
        Firebase.firestore.collection("users").document(uid)
            .collection("budgets").document(budgetId)

    suspend fun getPlan(budgetId: String): Result<SitePlan> = runCatching {
        require(budgetId.isNotBlank()) { "Falta el presupuesto." }
        val uid = requireUid()
        val snap = budgetDoc(uid, budgetId).get()
        // A missing budget is reported as a failure, not as an empty plan.
        check(snap.exists) { "Presupuesto no encontrado." }
        // Si el campo no se puede decodificar, se usa un plan vacío.
        runCatching {
            // Only a decode error here is swallowed, and it or a missing field yields an empty
            // SitePlan. Auth or read errors outside still return a failure.
            snap.get(
                "sitePlan",
                SitePlanDto.serializer().nullable,
                serverTimestampBehavior = ServerTimestampBehavior.NONE
            )
        }.getOrNull()?.toModel() ?: SitePlan()
    }

    suspend fun savePlan(budgetId: String, plan: SitePlan): Result<Unit> = runCatching {
        // A read-only session fails before the arguments or the sign-in are checked.
        OfficeSession.requireWritable()
        require(budgetId.isNotBlank()) { "Falta el presupuesto." }
        val uid = requireUid()
        val doc = budgetDoc(uid, budgetId)
        val data = mapOf(
            "sitePlan" to plan.toFirestoreMap(),
            "updatedAt" to System.currentTimeMillis()
        )
        // With merge, the budget's other fields are kept; only sitePlan and updatedAt are written.
        doc.set(data, merge = true)
    }

}
