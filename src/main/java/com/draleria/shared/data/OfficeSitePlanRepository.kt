/*
 * Loads and saves a budget's site plan as the "sitePlan" field of the signed-in user's Firestore
 * budget document, and turns the stored DTO into the drawing model. Reads decode the field through
 * SitePlanDto, then toModel fills in defaults. Writes serialize the plan with toFirestoreMap and
 * merge it into the document. Both public methods need a signed-in user and return failures inside
 * Result rather than throwing.
 */
package com.draleria.shared.data

import com.draleria.shared.model.DoorHinge
import com.draleria.shared.model.DoorSwing
import com.draleria.shared.model.SiteBound
import com.draleria.shared.model.SiteCircuit
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteCircuitPoint
import com.draleria.shared.model.SiteLabel
import com.draleria.shared.model.SiteLayer
import com.draleria.shared.model.SitePlan
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteSymbolKind
import com.draleria.shared.model.SiteWall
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

    /**
     * Throws IllegalStateException when no user is signed in, and the callers' runCatching turns
     * that into a failed Result.
     */
    private fun requireUid(): String {
        return checkNotNull(Firebase.auth.currentUser?.uid) { "Debes iniciar sesión." }
    }

    /**
     * Documents sit at users/{uid}/budgets/{budgetId}, so every read and write is scoped to the
     * current user's uid.
     */
    private fun budgetDoc(uid: String, budgetId: String) =
        Firebase.firestore.collection("users").document(uid)
            .collection("budgets").document(budgetId)

    suspend fun getPlan(budgetId: String): Result<SitePlan> = runCatching {
        require(budgetId.isNotBlank()) { "Falta el presupuesto." }
        val uid = requireUid()
        val snap = budgetDoc(uid, budgetId).get()
        // A missing budget document is a failure, but a missing or undecodable sitePlan field
        // still succeeds with an empty SitePlan().
        check(snap.exists) { "Presupuesto no encontrado." }
        // Si el campo no se puede decodificar, se usa un plan vacío.
        runCatching {
            // The nullable serializer lets an absent or null field decode to null instead of
            // throwing. NONE returns pending server timestamps as null.
            snap.get(
                "sitePlan",
                SitePlanDto.serializer().nullable,
                serverTimestampBehavior = ServerTimestampBehavior.NONE
            )
        }.getOrNull()?.toModel() ?: SitePlan()
    }

    suspend fun savePlan(budgetId: String, plan: SitePlan): Result<Unit> = runCatching {
        // The writable-session check runs before the input is validated and before authentication
        // is checked.
        OfficeSession.requireWritable()
        require(budgetId.isNotBlank()) { "Falta el presupuesto." }
        val uid = requireUid()
        val doc = budgetDoc(uid, budgetId)
        val data = mapOf(
            "sitePlan" to plan.toFirestoreMap(),
            "updatedAt" to System.currentTimeMillis()
        )
        // With merge, other top-level fields of the budget document are kept.
        doc.set(data, merge = true)
    }

}

/**
 * Non-positive sizes and blank strings fall back to defaults. For example, gridMeters 0 becomes
 * 0.5, and a blank wall role becomes "maestra".
 */
internal fun SitePlanDto.toModel(): SitePlan = SitePlan(
    version = version,
    gridMeters = gridMeters.toFloat().takeIf { it > 0f } ?: 0.5f,
    walls = walls.map {
        SiteWall(it.id, it.x1.toFloat(), it.y1.toFloat(), it.x2.toFloat(), it.y2.toFloat(),
            it.role.ifBlank { "maestra" }, it.bulgeM.toFloat())
    },
    bounds = bounds.map {
        SiteBound(
            it.id, it.x1.toFloat(), it.y1.toFloat(), it.x2.toFloat(), it.y2.toFloat(),
            it.layer.ifBlank { "proposed" }, it.heightM.toFloat(), it.fenceKind.ifBlank { "tela" },
        )
    },
    labels = labels.map { SiteLabel(it.id, it.x.toFloat(), it.y.toFloat(), it.text) },
    symbols = symbols.map { s ->
        val kind = SiteSymbolKind.fromStorage(s.kind)
        SiteSymbol(
            id = s.id, kind = kind, layer = SiteLayer.fromStorage(s.layer),
            x = s.x.toFloat(), y = s.y.toFloat(), rotationDeg = s.rotationDeg.toFloat(),
            widthMeters = s.widthMeters.toFloat().takeIf { it > 0f } ?: kind.defaultWidthMeters,
            depthMeters = s.depthMeters.toFloat().takeIf { it > 0f } ?: kind.defaultDepthMeters,
            wallId = s.wallId, doorHinge = DoorHinge.fromStorage(s.doorHinge),
            doorSwing = DoorSwing.fromStorage(s.doorSwing), note = s.note,
            mountHeightMeters = s.mountHeightMeters.toFloat(),
        )
    },
    // Circuits with fewer than two points are dropped.
    circuits = circuits.mapNotNull { c ->
        val pts = c.points.map { SiteCircuitPoint(it.x.toFloat(), it.y.toFloat()) }
        if (pts.size < 2) null
        else SiteCircuit(c.id, SiteCircuitKind.fromStorage(c.kind), pts, c.sectionMm2.toFloat(), c.note)
    },
)
