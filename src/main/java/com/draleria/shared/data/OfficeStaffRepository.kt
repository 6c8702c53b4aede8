/*
 * Reads and writes one signed-in user's workers, crews, on-site presence, closed work logs and
 * per-budget time totals, all kept in Firestore subcollections under users/{uid}. The observe
 * functions resolve the uid once, when they are called, and return flows that turn each snapshot
 * into model objects through the converters at the bottom of the file. The suspend writers wrap
 * their whole body in runCatching, so failed checks and Firestore errors come back as a failed
 * Result instead of being thrown. Each writer calls OfficeSession.requireWritable before anything
 * else. Every writer that adds, changes or removes logged time then calls bumpTotal with the
 * signed change, which keeps the onSiteWorkTotals document for that budget in step with its logs.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeOnSitePresence
import com.draleria.shared.model.OfficeOnSiteWorkLog
import com.draleria.shared.model.OfficeWorkCrew
import com.draleria.shared.model.OfficeWorker
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.Direction
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Lectura/gestión para el jefe (lado PC). Los listados notifican al instante.
 */
class OfficeStaffRepository {

    /**
     * Throws when nobody is signed in. In the observe functions this happens at call time, before
     * any flow exists. In the writers, runCatching turns it into a failed Result.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: throw IllegalStateException("Debes iniciar sesión.")

    /**
     * Each of these path helpers builds users/{uid}/<collection>, so every read and write stays
     * inside the signed-in user's own subtree.
     */
    private fun workers(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("workers")

    private fun crews(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("workCrews")

    private fun presence(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("onSitePresence")

    private fun logs(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("onSiteWorkLogs")

    private fun totals(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("onSiteWorkTotals")

    fun observeWorkers(): Flow<List<OfficeWorker>> {
        val uid = requireUid()
        return WorkersSnapshotFlow(workers(uid).snapshots)
    }

    fun observeCrews(): Flow<List<OfficeWorkCrew>> {
        val uid = requireUid()
        // The documents are mapped on every emission, in the query's default order, which is by
        // document id.
        return crews(uid).snapshots.map { it.documents.map { doc -> doc.toOfficeWorkCrew() } }
    }

    fun observeActivePresence(): Flow<List<OfficeOnSitePresence>> {
        val uid = requireUid()
        // The document id is passed as the fallback authUid. forceClosePresence relies on this,
        // because it deletes the presence document keyed by that same authUid.
        return presence(uid).snapshots.map { it.documents.map { doc -> doc.toOfficePresence(doc.id) } }
    }

    /** Fichajes cerrados, más recientes primero. */
    fun observeWorkLogs(): Flow<List<OfficeOnSiteWorkLog>> {
        val uid = requireUid()
        // Firestore leaves out any document that lacks the orderBy field, so a log without
        // endedAtMillis never appears in this list.
        return logs(uid).orderBy("endedAtMillis", Direction.DESCENDING).snapshots
            .map { it.documents.map { doc -> doc.toOfficeWorkLog() } }
    }

    suspend fun upsertWorker(worker: OfficeWorker): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        val name = worker.name.trim()
        require(name.isNotBlank()) { "Pon el nombre del trabajador." }
        val now = System.currentTimeMillis()
        val ref = if (worker.id.isBlank()) workers(uid).document else workers(uid).document(worker.id)
        val data = mutableMapOf<String, Any?>(
            "name" to name,
            "phone" to worker.phone.trim(),
            "notes" to worker.notes.trim(),
            "isOwner" to worker.isOwner,
            "active" to worker.active,
            "inviteEmail" to worker.inviteEmail.trim().lowercase(),
            "linkedEmail" to worker.linkedEmail.trim().lowercase(),
            "defaultBudgetTitle" to worker.defaultBudgetTitle.trim(),
            "defaultClientName" to worker.defaultClientName.trim(),
            "updatedAtMillis" to now
        )
        // createdAtMillis is set only when the worker is new, so with the merge write an edit
        // keeps the original creation time.
        if (worker.id.isBlank()) data["createdAtMillis"] = now
        // authUid and defaultBudgetId are written only when they are non-blank. Under the merge, a
        // blank value therefore leaves the stored one untouched rather than clearing it.
        worker.authUid?.takeIf { it.isNotBlank() }?.let { data["authUid"] = it }
        worker.defaultBudgetId?.takeIf { it.isNotBlank() }?.let { data["defaultBudgetId"] = it }
        // Merge: conserva los campos del documento que no se escriben aquí.
        ref.set(data, merge = true)
        ref.id
    }

    suspend fun upsertCrew(crew: OfficeWorkCrew): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        val name = crew.name.trim()
        require(name.isNotBlank()) { "Pon un nombre al grupo." }
        val now = System.currentTimeMillis()
        val ref = if (crew.id.isBlank()) crews(uid).document else crews(uid).document(crew.id)
        ref.set(
            mapOf(
                "name" to name,
                "workerIds" to crew.workerIds.distinct().filter { it.isNotBlank() },
                "defaultBudgetId" to crew.defaultBudgetId?.takeIf { it.isNotBlank() },
                "defaultBudgetTitle" to crew.defaultBudgetTitle.trim(),
                "defaultClientName" to crew.defaultClientName.trim(),
                "updatedAtMillis" to now,
                // Only a new crew gets createdAtMillis, so the merge keeps the original on edits.
            ) + (if (crew.id.isBlank()) mapOf("createdAtMillis" to now) else emptyMap()),
            merge = true
        )
        ref.id
    }

    suspend fun deleteCrew(crewId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        // A blank id fails here, so a failed Result comes back before any Firestore call is made.
        require(crewId.isNotBlank())
        crews(uid).document(crewId).delete()
    }

    suspend fun createManualLog(
        workerId: String,
        workerName: String,
        budgetId: String,
        budgetTitle: String,
        startedAtMillis: Long,
        endedAtMillis: Long,
        notes: String = "",
        authUid: String? = null
    ): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(budgetId.isNotBlank()) { "Elige una obra." }
        require(workerId.isNotBlank()) { "Elige un trabajador." }
        val start = startedAtMillis
        // The end is raised to at least the start, so an end before the start yields a zero
        // duration. For example, start 1000 and end 400 give end 1000 and duration 0, and the
        // require then fails with the message below.
        val end = endedAtMillis.coerceAtLeast(start)
        val duration = (end - start).coerceAtLeast(0L)
        require(duration > 0) { "La salida debe ser posterior a la entrada." }
        // Manual logs always get a fresh auto id, and merge = false writes the whole document.
        val ref = logs(uid).document
        ref.set(
            mapOf(
                "authUid" to (authUid?.takeIf { it.isNotBlank() } ?: "manual:${workerId.trim()}"),
                "workerId" to workerId.trim(),
                "workerName" to workerName.trim().ifBlank { "Sin nombre" },
                "budgetId" to budgetId.trim(),
                "budgetTitle" to budgetTitle.trim(),
                "crewName" to "",
                "startedAtMillis" to start,
                "endedAtMillis" to end,
                "durationMillis" to duration,
                "manualEntry" to true,
                "notes" to notes.trim(),
                "reviewed" to true,
                "reviewedAtMillis" to System.currentTimeMillis()
            ),
            merge = false
        )
        // The trimmed budgetId is used, the same key stored in the log, so later edits and deletes
        // adjust the same totals document.
        bumpTotal(uid, budgetId.trim(), duration)
        ref.id
    }

    suspend fun updateLogTimes(
        logId: String,
        startedAtMillis: Long,
        endedAtMillis: Long,
        notes: String? = null
    ): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        // Ids that start with "live:" are refused along with blank ones, before the document is
        // read.
        require(logId.isNotBlank() && !logId.startsWith("live:")) { "Fichaje no editable." }
        val ref = logs(uid).document(logId)
        val snap = ref.get()
        require(snap.exists) { "Fichaje no encontrado." }
        val old = snap.toOfficeWorkLog()
        val start = startedAtMillis
        val end = endedAtMillis.coerceAtLeast(start)
        val newDuration = (end - start).coerceAtLeast(0L)
        require(newDuration > 0) { "La salida debe ser posterior a la entrada." }
        // Only the difference is added to the total. An old value of 3,600,000 and a new value of
        // 5,400,000 add 1,800,000. A negative stored duration counts as 0.
        val delta = newDuration - old.durationMillis.coerceAtLeast(0L)
        val updates = mutableMapOf<String, Any?>(
            "startedAtMillis" to start,
            "endedAtMillis" to end,
            "durationMillis" to newDuration,
            "manualEntry" to true
        )
        // When notes is null the stored notes stay as they are. An empty string clears them.
        if (notes != null) updates["notes"] = notes.trim()
        ref.update(updates)
        // The budget cannot change here, so the delta goes to the log's existing budget. A log
        // with no budget leaves every total untouched.
        if (delta != 0L && old.budgetId.isNotBlank()) {
            bumpTotal(uid, old.budgetId, delta)
        }
    }

    /**
     * The existence of the log is not checked here. Firestore's update fails on a missing
     * document, and that failure comes back as the Result. Totals are never touched.
     */
    suspend fun setLogReviewed(logId: String, reviewed: Boolean): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(logId.isNotBlank())
        val ref = logs(uid).document(logId)
        if (reviewed) {
            ref.update(mapOf("reviewed" to true, "reviewedAtMillis" to System.currentTimeMillis()))
        } else {
            ref.update(mapOf("reviewed" to false, "reviewedAtMillis" to null))
        }
    }

    suspend fun deleteLog(logId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(logId.isNotBlank())
        val ref = logs(uid).document(logId)
        val snap = ref.get()
        // The duration is subtracted from the budget total before the log is removed. A log that
        // does not exist changes no total, but the delete call is still made.
        if (snap.exists) {
            val old = snap.toOfficeWorkLog()
            val duration = old.durationMillis.coerceAtLeast(0L)
            if (duration > 0 && old.budgetId.isNotBlank()) {
                bumpTotal(uid, old.budgetId, -duration)
            }
        }
        ref.delete()
    }

    /** Cierra a un trabajador activo desde el PC (registra el fichaje con el tiempo transcurrido). */
    suspend fun forceClosePresence(
        presence: OfficeOnSitePresence,
        endedAtMillis: Long = System.currentTimeMillis()
    ): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(presence.authUid.isNotBlank())
        // A missing start time (0 or less) makes start equal to end. The duration is then 0, so no
        // log is written and no total changes, yet the presence is still deleted below.
        val start = if (presence.startedAtMillis > 0) presence.startedAtMillis else endedAtMillis
        val end = endedAtMillis.coerceAtLeast(start)
        val duration = (end - start).coerceAtLeast(0L)
        val bid = presence.budgetId.trim()
        // A budget is required even when no log will be written, so a presence without a budget is
        // never closed here.
        require(bid.isNotBlank())
        if (duration > 0) {
            val ref = logs(uid).document
            // The log is written with reviewed false, unlike createManualLog, so this closure
            // shows up as pending review.
            ref.set(
                mapOf(
                    "authUid" to presence.authUid,
                    "workerId" to presence.workerId,
                    "workerName" to presence.workerName,
                    "budgetId" to bid,
                    "budgetTitle" to presence.budgetTitle.trim(),
                    "crewId" to presence.crewId,
                    "crewName" to presence.crewName.trim(),
                    "startedAtMillis" to start,
                    "endedAtMillis" to end,
                    "durationMillis" to duration,
                    "manualEntry" to true,
                    "notes" to "Cierre forzado por el jefe (PC)",
                    "reviewed" to false
                ),
                merge = false
            )
            bumpTotal(uid, bid, duration)
        }
        // The presence document is keyed by authUid and is removed whether or not a log was
        // written.
        presence(uid).document(presence.authUid).delete()
    }

    /** Suma [delta] al total acumulado de la obra, sin bajar de cero. */
    private suspend fun bumpTotal(uid: String, budgetId: String, delta: Long) {
        // A zero delta or a blank budget returns without any read or write.
        if (delta == 0L || budgetId.isBlank()) return
        val ref = totals(uid).document(budgetId)
        // Firestore can return a stored number as either an integer or a double, so both types are
        // tried before falling back to 0. A failed read is rethrown, so the stored total is never
        // overwritten with the delta alone.
        val snap = ref.get()
        // A missing totals document counts as 0. The result is floored at 0: a current total of
        // 7,200,000 with a delta of -9,000,000 stores 0.
        val current = (snap.takeIf { it.exists }?.get<Long?>("totalMillis")
            ?: snap.takeIf { it.exists }?.get<Double?>("totalMillis")?.toLong()
            ?: 0L)
        // The merge keeps any other fields already in the totals document and rewrites budgetId
        // with every update.
        ref.set(
            mapOf(
                "budgetId" to budgetId,
                "totalMillis" to (current + delta).coerceAtLeast(0L),
                "updatedAtMillis" to System.currentTimeMillis()
            ),
            merge = true
        )
    }
}

/**
 * Missing fields fall back to defaults. Note that active defaults to true while isOwner defaults
 * to false, and a blank authUid or defaultBudgetId becomes null.
 */
internal fun DocumentSnapshot.toOfficeWorker(): OfficeWorker = OfficeWorker(
    id = id,
    name = get<String?>("name") ?: "",
    phone = get<String?>("phone") ?: "",
    notes = get<String?>("notes") ?: "",
    isOwner = get<Boolean?>("isOwner") ?: false,
    active = get<Boolean?>("active") ?: true,
    authUid = get<String?>("authUid")?.takeIf { it.isNotBlank() },
    inviteEmail = get<String?>("inviteEmail") ?: "",
    linkedEmail = get<String?>("linkedEmail") ?: "",
    defaultBudgetId = get<String?>("defaultBudgetId")?.takeIf { it.isNotBlank() },
    defaultBudgetTitle = get<String?>("defaultBudgetTitle") ?: "",
    defaultClientName = get<String?>("defaultClientName") ?: "",
)

/**
 * Blank worker ids are also removed on read, so crews written elsewhere with blanks are cleaned
 * the same way as in upsertCrew.
 */
private fun DocumentSnapshot.toOfficeWorkCrew(): OfficeWorkCrew = OfficeWorkCrew(
    id = id,
    name = get<String?>("name") ?: "",
    workerIds = (get<List<String>?>("workerIds") ?: emptyList()).filter { it.isNotBlank() },
    defaultBudgetId = get<String?>("defaultBudgetId")?.takeIf { it.isNotBlank() },
    defaultBudgetTitle = get<String?>("defaultBudgetTitle") ?: "",
    defaultClientName = get<String?>("defaultClientName") ?: "",
)

/**
 * A non-blank authUid field wins over the parameter. Numbers are read as Long first, then as
 * Double, and finally fall back to 0.
 */
private fun DocumentSnapshot.toOfficePresence(authUid: String): OfficeOnSitePresence = OfficeOnSitePresence(
    authUid = get<String?>("authUid")?.takeIf { it.isNotBlank() } ?: authUid,
    workerId = get<String?>("workerId") ?: "",
    workerName = get<String?>("workerName") ?: "",
    budgetId = get<String?>("budgetId") ?: "",
    budgetTitle = get<String?>("budgetTitle") ?: "",
    crewId = get<String?>("crewId")?.takeIf { it.isNotBlank() },
    crewName = get<String?>("crewName") ?: "",
    startedAtMillis = get<Long?>("startedAtMillis") ?: get<Double?>("startedAtMillis")?.toLong() ?: 0L,
    updatedAtMillis = get<Long?>("updatedAtMillis") ?: get<Double?>("updatedAtMillis")?.toLong() ?: 0L,
)

/**
 * reviewed and manualEntry are true only when they are stored as true, so a missing field reads as
 * false. reviewedAtMillis stays null when it is absent or when setLogReviewed has cleared it.
 */
private fun DocumentSnapshot.toOfficeWorkLog(): OfficeOnSiteWorkLog = OfficeOnSiteWorkLog(
    id = id,
    authUid = get<String?>("authUid") ?: "",
    workerId = get<String?>("workerId") ?: "",
    workerName = get<String?>("workerName") ?: "",
    budgetId = get<String?>("budgetId") ?: "",
    budgetTitle = get<String?>("budgetTitle") ?: "",
    crewId = get<String?>("crewId")?.takeIf { it.isNotBlank() },
    crewName = get<String?>("crewName") ?: "",
    startedAtMillis = get<Long?>("startedAtMillis") ?: get<Double?>("startedAtMillis")?.toLong() ?: 0L,
    endedAtMillis = get<Long?>("endedAtMillis") ?: get<Double?>("endedAtMillis")?.toLong() ?: 0L,
    durationMillis = get<Long?>("durationMillis") ?: get<Double?>("durationMillis")?.toLong() ?: 0L,
    reviewed = get<Boolean?>("reviewed") == true,
    reviewedAtMillis = get<Long?>("reviewedAtMillis") ?: get<Double?>("reviewedAtMillis")?.toLong(),
    manualEntry = get<Boolean?>("manualEntry") == true,
    notes = get<String?>("notes") ?: "",
)
