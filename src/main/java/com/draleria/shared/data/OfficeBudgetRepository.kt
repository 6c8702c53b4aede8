/*
 * Reads and writes the signed-in user's budgets in Firestore under users/{uid}/budgets, along with
 * a few fields on the user document: hourly rate, working weekdays, plan fields and budget
 * counters. Each write first calls OfficeSession.requireWritable and requireUid, then validates
 * its input and finishes with one set or update on the budget document. Errors come back as a
 * failed Result instead of a thrown exception. createBudget, updateBudget and markSentIfDraft all
 * pass through enforcePlanLimits before writing, which can reject the change and also keeps the
 * user's draft and sent counters up to date.
 */
package com.draleria.shared.data

import com.google.firebase.firestore.Query
import com.draleria.shared.model.Budget
import com.draleria.shared.schedule.DEFAULT_WORKING_WEEKDAYS
import com.draleria.shared.schedule.normalizeWorkingWeekdays
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfficeBudgetRepository {

    /**
     * With no signed-in user this throws. Inside runCatching that becomes a failed Result, but
     * observeBudgets throws straight to its caller.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: throw IllegalStateException("Debes iniciar sesión.")

    private fun budgets(uid: String) =
        Firebase.firestore.collection("users").document(uid).collection("budgets")

    fun observeBudgets(): Flow<List<Budget>> {
        val uid = requireUid()
        // Budgets are ordered newest first by updatedAt, and every snapshot emits the whole
        // remapped list again.
        return budgets(uid).orderBy("updatedAt", Query.Direction.DESCENDING).snapshots.map { snap ->
            snap.documents.map { it.toBudget() }
        }
    }

    suspend fun getBudgetsOnce(): Result<List<Budget>> = runCatching {
        val uid = requireUid()
        budgets(uid).orderBy("updatedAt", Query.Direction.DESCENDING).get().documents.map { it.toBudget() }
    }

    /**
     * Any failure, including no signed-in user, returns 0.0, as does a missing field, so callers
     * can't tell a zero rate from a read error.
     */
    suspend fun readHourlyRate(): Double {
        return try {
            val uid = requireUid()
            val snap = Firebase.firestore.collection("users").document(uid).get()
            snap.get<Double?>("hourlyRate") ?: 0.0
        } catch (_: Throwable) {
            0.0
        }
    }

    suspend fun readWorkingWeekdays(): List<Int> {
        return try {
            val uid = requireUid()
            val snap = Firebase.firestore.collection("users").document(uid).get()
            // The raw list goes through normalizeWorkingWeekdays, and any error returns
            // DEFAULT_WORKING_WEEKDAYS instead.
            normalizeWorkingWeekdays(snap.get<List<Int>?>("workingWeekdays"))
        } catch (_: Throwable) {
            DEFAULT_WORKING_WEEKDAYS
        }
    }

    suspend fun createBudget(budget: Budget): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        // A new budget is always stored as an uninvoiced, unfinished draft, whatever the caller
        // passed, so the limit check runs against "draft".
        val toSave = budget.copy(status = "draft", workFinished = false, invoiced = false)
        budgetContentValidationError(toSave)?.let { throw IllegalArgumentException(it) }
        // There is no budget id and no previous status, so this counts as taking a new draft slot.
        enforcePlanLimits(uid, null, "draft", null, null)
        val ref = budgets(uid).document
        val now = System.currentTimeMillis()
        val data = toSave.toEditableFirestoreMap(true, now)
        ref.set(data, merge = false)
        ref.id
    }

    suspend fun updateBudget(budget: Budget): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        if (budget.id.isBlank()) throw IllegalArgumentException("Falta el id del presupuesto.")
        // Status is checked twice: once here against the value the caller sends, and again below
        // against the stored status. This refuses a budget that changed state elsewhere instead of
        // overwriting it.
        if (!canEditBudgetOnDesktop(budget.status)) {
            throw IllegalArgumentException(
                "En PC solo se editan borradores o enviados pendientes de respuesta.",
            )
        }
        budgetContentValidationError(budget)?.let { throw IllegalArgumentException(it) }
        val ref = budgets(uid).document(budget.id)
        val existing = ref.get()
        val fromStatus = existing.get<String?>("status")
        if (!canEditBudgetOnDesktop(fromStatus.orEmpty())) {
            throw IllegalArgumentException(
                "Este presupuesto ya cambió de estado. Recarga la lista antes de guardar.",
            )
        }
        // Passing the stored status lets enforcePlanLimits skip counting when the slot kind stays
        // the same.
        enforcePlanLimits(uid, budget.id, budget.status, fromStatus, null)
        val now = System.currentTimeMillis()
        val data = budget.toEditableFirestoreMap(false, now)
        ref.update(data)
    }

    /**
     * Returns early when the budget stays in the same slot kind (draft to draft or sent to sent),
     * when the target status uses neither slot, when the session has Full access, or when the user
     * document shows an active pro plan. Otherwise it counts budgets, may seed the missing
     * counters, throws BudgetPlanLimitException on a violation, and bumps the counter for the slot
     * being entered.
     */
    private suspend fun enforcePlanLimits(
        uid: String,
        budgetId: String?,
        toStatus: String,
        knownFromStatus: String?,
        replacedBudgetId: String?,
    ) {
        val from = knownFromStatus
        if (from != null) {
            val oldDraft = PlanLimits.isDraftSlot(from)
            val newDraft = PlanLimits.isDraftSlot(toStatus)
            val oldSent = PlanLimits.isSentSlot(from)
            val newSent = PlanLimits.isSentSlot(toStatus)
            if ((oldDraft && newDraft) || (oldSent && newSent)) return
        }
        val needsLimitCheck = PlanLimits.isDraftSlot(toStatus) || PlanLimits.isSentSlot(toStatus)
        if (!needsLimitCheck) return
        if (OfficeSession.access is OfficeAccess.Full) return

        val ownerRef = Firebase.firestore.collection("users").document(uid)
        val ownerSnap = ownerRef.get()
        // A missing user document blocks the save instead of assuming the free-plan limits are
        // met.
        if (!ownerSnap.exists) {
            throw BudgetPlanLimitException("No se pudo comprobar el plan gratuito. Conéctate y vuelve a intentarlo.")
        }
        val plan = ownerSnap.get<String?>("plan")
        val subStatus = ownerSnap.get<String?>("subscriptionStatus")
        val manualPro = ownerSnap.get<Boolean?>("manualPro") == true
        val manualUntil = ownerSnap.get<Long?>("manualProUntilMillis")
            ?: ownerSnap.get<Double?>("manualProUntilMillis")?.toLong()
        val legacyFirestorePro = plan == "pro" && subStatus == "active"
        // manualPro with no expiry or an expiry of zero or less counts as indefinite. Otherwise it
        // lasts until the timestamp: with manualUntil = 1000 and a current time of 2000, it has
        // expired.
        val manualActive = manualPro &&
            (manualUntil == null || manualUntil <= 0L || System.currentTimeMillis() < manualUntil)
        if (legacyFirestorePro || manualActive) return

        val allBudgets = budgets(uid).get().documents.map { it.toBudget() }
        val excludeId = budgetId?.takeIf { it.isNotBlank() }

        // Every caller in this class passes null for replacedBudgetId, so this filter keeps all
        // budgets here.
        val visibleBudgets = allBudgets.filter { it.id != replacedBudgetId }
        val liveDraftCount = PlanLimits.countDraftsLive(visibleBudgets, excludeId)
        val liveSentCount = PlanLimits.countSentLive(visibleBudgets, excludeId)
        val storedDraft = ownerSnap.get<Long?>("draftBudgetsCount")?.toInt()
            ?: ownerSnap.get<Double?>("draftBudgetsCount")?.toInt()
        val storedSent = ownerSnap.get<Long?>("sentBudgetsCount")?.toInt()
            ?: ownerSnap.get<Double?>("sentBudgetsCount")?.toInt()
        val migrate = mutableMapOf<String, Any?>()
        // A counter missing from the user document is seeded from the live count, on a best-effort
        // basis.
        if (storedDraft == null) migrate["draftBudgetsCount"] = liveDraftCount
        if (storedSent == null) migrate["sentBudgetsCount"] = liveSentCount
        if (migrate.isNotEmpty()) {
            migrate["updatedAt"] = System.currentTimeMillis()
            // Counter writes are best effort; a failure does not block the save.
            runCatching { ownerRef.set(migrate, merge = true) }
        }
        // Stored and live counts are combined by effectiveLifetimeUsed. The stored value is null
        // when the counter was only just seeded above.
        val lifetimeDraftCount = PlanLimits.effectiveLifetimeUsed(storedDraft, liveDraftCount)
        val lifetimeSentCount = PlanLimits.effectiveLifetimeUsed(storedSent, liveSentCount)

        val violation = PlanLimits.violation(
            false,
            allBudgets,
            excludeId,
            from,
            toStatus,
            lifetimeDraftCount,
            lifetimeSentCount,
            replacedBudgetId,
        )
        if (violation != null) {
            throw BudgetPlanLimitException(violation)
        }

        // The map starts with only updatedAt, so a size of 1 or less below means no counter
        // changed and nothing is written.
        val bump = mutableMapOf<String, Any?>(
            "updatedAt" to System.currentTimeMillis(),
        )
        // A counter only rises when the budget enters a slot kind it wasn't in. For example, with
        // a lifetime draft count of 3, creating a draft writes 4.
        if (PlanLimits.isDraftSlot(toStatus) && !PlanLimits.isDraftSlot(from)) {
            bump["draftBudgetsCount"] = lifetimeDraftCount + 1
        }
        if (PlanLimits.isSentSlot(toStatus) && !PlanLimits.isSentSlot(from)) {
            bump["sentBudgetsCount"] = lifetimeSentCount + 1
        }
        if (bump.size <= 1) return
        // Update failures are ignored, and the budget write in the caller still goes ahead.
        runCatching { ownerRef.update(bump) }
    }

    suspend fun setInvoiced(budgetId: String, invoiced: Boolean): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        if (budgetId.isBlank()) throw IllegalArgumentException("Falta el presupuesto.")
        val updates =
            mutableMapOf<String, Any?>(
                "invoiced" to invoiced,
                "updatedAt" to System.currentTimeMillis(),
            )
        // Removing the invoiced mark also nulls invoicedAtMillis instead of keeping the old
        // timestamp.
        if (invoiced) {
            updates["invoicedAtMillis"] = System.currentTimeMillis()
        } else {
            updates["invoicedAtMillis"] = null
        }
        budgets(uid).document(budgetId).update(updates)
    }

    suspend fun markSentIfDraft(budgetId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        if (budgetId.isBlank()) throw IllegalArgumentException("Falta el presupuesto.")
        val ref = budgets(uid).document(budgetId)
        val snap = ref.get()
        if (!snap.exists) throw IllegalArgumentException("Presupuesto no encontrado.")
        val current = snap.toBudget()
        // For any status other than draft, this does nothing and still returns success.
        if (current.status == "draft") {
            enforcePlanLimits(uid, budgetId, "sent", "draft", null)
            val updates =
                mutableMapOf<String, Any?>(
                    "status" to "sent",
                    "updatedAt" to System.currentTimeMillis(),
                )
            // An existing sentAtMillis is kept, so sending again doesn't move the original send
            // time.
            if (current.sentAtMillis == null) updates["sentAtMillis"] = System.currentTimeMillis()
            ref.update(updates)
        }
    }

    suspend fun clearClientPortalAcceptedNotify(budgetId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        if (budgetId.isBlank()) throw IllegalArgumentException("Falta el presupuesto.")
        val data =
            mapOf(
                "clientPortalAcceptedNotify" to false,
                "updatedAt" to System.currentTimeMillis(),
            )
        budgets(uid).document(budgetId).update(data)
    }

    suspend fun updateStartDate(
        budgetId: String,
        startDateMillis: Long,
        recurrencePeriod: String? = null,
    ): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        if (budgetId.isBlank()) throw IllegalArgumentException("Falta el presupuesto.")
        if (startDateMillis <= 0L) throw IllegalArgumentException("Elige una fecha de inicio.")
        val ref = budgets(uid).document(budgetId)
        val snap = ref.get()
        if (!snap.exists) throw IllegalArgumentException("Presupuesto no encontrado.")
        val current = snap.toBudget()
        // Only an accepted budget whose work isn't finished can be given a start date.
        if (!(current.status == "accepted" && !current.workFinished)) {
            throw IllegalArgumentException("Solo se puede calendarizar una obra aceptada abierta.")
        }
        val updates =
            mutableMapOf<String, Any?>(
                "startDateMillis" to startDateMillis,
                "clientPortalAcceptedNotify" to false,
                "updatedAt" to System.currentTimeMillis(),
            )
        if (recurrencePeriod != null) {
            // A blank period is stored as "none". When recurrencePeriod is null, the stored period
            // is left unchanged.
            updates["recurrencePeriod"] = recurrencePeriod.ifBlank { "none" }
        }
        ref.update(updates)
    }
}
