/*
 * Reads and writes the signed-in user's budget payments and budget extras in Firestore, and
 * derives pending-payment alerts from them. Observers turn snapshot streams into lists, per-budget
 * totals or maps. observePendingPayments joins the finished budgets, the paid totals from
 * observePaidTotals and every extra from observeAllExtras. Each call looks up the user id when it
 * is made, so sign-in must come first. Writes also pass the OfficeSession check and report
 * failures as a Result instead of throwing.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetExtra
import com.draleria.shared.model.BudgetPayment
import com.draleria.shared.model.BudgetPaymentType
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.model.Client
import com.draleria.shared.model.PendingPaymentAlert

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.firestore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Cobros por presupuesto y cobros pendientes.
 */
class OfficeFinanceRepository {
    /**
     * Throws when nobody is signed in; observers call this eagerly, so they throw at call time
     * instead of emitting an error.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: error("Debes iniciar sesión.")

    /**
     * Shared by reads and writes so both address users/{uid}/budgets/{budgetId}/payments.
     */
    private fun payments(uid: String, budgetId: String) =
        Firebase.firestore.collection("users")
            .document(uid)
            .collection("budgets")
            .document(budgetId)
            .collection("payments")

    /**
     * Extras sit in one user-level collection rather than under each budget, so callers filter
     * them by parentBudgetId.
     */
    fun observeAllExtras(): Flow<List<BudgetExtra>> {
        val uid = requireUid()
        return Firebase.firestore.collection("users")
            .document(uid)
            .collection("budgetExtras")
            .snapshots
            .map { snapshot ->
                snapshot.documents.map { doc -> doc.toBudgetExtra() }
            }
    }

    fun observeExtrasForBudget(budgetId: String): Flow<Double> {
        // A blank id yields a single 0.0 without touching auth or Firestore.
        if (budgetId.isBlank()) return flowOf(0.0)
        // catch covers stream errors only: it emits 0.0 once and the flow ends, while a missing
        // sign-in still throws from observeAllExtras.
        return observeAllExtras()
            .map { extras -> extras.forBudget(budgetId) }
            .catch { emit(0.0) }
    }

    fun observePayments(budgetId: String): Flow<List<BudgetPayment>> {
        // Throws IllegalArgumentException at call time, before any listener exists.
        require(budgetId.isNotBlank())
        val uid = requireUid()
        // Newest first; payments without paidAtMillis map to 0 and sort last.
        return payments(uid, budgetId).snapshots.map { snapshot ->
            snapshot.documents.map { doc -> doc.toBudgetPayment(budgetId) }.sortedByDescending { it.paidAtMillis }
        }
    }

    fun observePaidTotals(budgetIds: List<String>): Flow<Map<String, Double>> {
        // Example: ["a", "a", ""] becomes ["a"], so each budget gets exactly one listener.
        val distinctIds = budgetIds.distinct().filter { it.isNotBlank() }
        if (distinctIds.isEmpty()) {
            return flowOf(emptyMap())
        }
        val uid = requireUid()
        // Documents without an amount add 0.0 to the budget's total.
        val flows = distinctIds.map { budgetId ->
            payments(uid, budgetId).snapshots
                .map { snapshot ->
                    val total = snapshot.documents
                        .sumOf { it.get<Double?>("amount") ?: 0.0 }
                    budgetId to total
                }
                .catch { emit(budgetId to 0.0) }
        }
        // combine emits nothing until every budget's flow has emitted once, e.g. {a=120.0, b=0.0};
        // any later change rebuilds the whole map.
        return combine(flows) { pairs -> pairs.toMap() }
    }

    fun observePendingPayments(
        finishedBudgets: List<Budget>,
        clients: List<Client> = emptyList()
    ): Flow<List<PendingPaymentAlert>> {
        // Budgets whose work is not completed are dropped before any query is made.
        val finished = finishedBudgets.filter { BudgetStatus.isCompletedWork(it) }
        if (finished.isEmpty()) return flowOf(emptyList())

        // If two clients share an id, associateBy keeps the last one.
        val clientById = clients.associateBy { it.id }

        // finished is a constant stream, so alerts are recomputed whenever paid totals or extras
        // change; an extras error becomes an empty list.
        return combine(
            flowOf(finished),
            observePaidTotals(finished.map { it.id }),
            observeAllExtras().catch { emit(emptyList()) }
        ) { budgets, paidById, allExtras ->
            // Overpayment is clamped, so pending is never negative, and remainders under about one
            // cent count as settled; highest pending first.
            pendingPaymentAlerts(budgets, paidById, allExtras, clientById)
        }
    }

    suspend fun addPayment(
        budgetId: String,
        type: String,
        amount: Double,
        paidAtMillis: Long = System.currentTimeMillis(),
        note: String = ""
    ): Result<String> = runCatching {
        // These checks run in order, so a blocked session is reported before sign-in, blank id,
        // type or amount problems.
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(budgetId.isNotBlank()) { "Falta el presupuesto." }
        require(type in BudgetPaymentType.options) { "Tipo de cobro no válido." }
        require(amount > 0) { "El importe debe ser mayor que 0." }
        // createdAtMillis and updatedAt receive the same instant.
        val now = System.currentTimeMillis()
        // document without an id gets a generated id, which is returned once set has completed.
        val ref = payments(uid, budgetId).document
        ref.set(
            mapOf(
                "type" to type,
                "amount" to amount,
                "paidAtMillis" to paidAtMillis,
                "note" to note.trim(),
                "createdAtMillis" to now,
                "updatedAt" to now
            )
        )
        ref.id
    }

    suspend fun deletePayment(budgetId: String, paymentId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        // Both ids must be non-blank.
        require(budgetId.isNotBlank() && paymentId.isNotBlank())
        payments(uid, budgetId).document(paymentId).delete()
    }
}

/**
 * Mapping de un documento de `extras` a [BudgetExtra].
 */
internal fun DocumentSnapshot.toBudgetExtra(): BudgetExtra = BudgetExtra(
    id = id,
    parentBudgetId = get<String?>("parentBudgetId").orEmpty(),
    amount = get<Double?>("amount") ?: 0.0,
)

/**
 * Mapping de un doc `payments/{id}` → [BudgetPayment].
 */
internal fun DocumentSnapshot.toBudgetPayment(budgetId: String): BudgetPayment = BudgetPayment(
    id = id,
    budgetId = budgetId,
    type = get<String?>("type") ?: "a_cuenta",
    amount = get<Double?>("amount") ?: 0.0,
    paidAtMillis = get<Long?>("paidAtMillis") ?: 0L,
    note = get<String?>("note").orEmpty(),
)

/**
 * Sum of the extras agreed for one budget; 0.0 when it has none.
 */
internal fun List<BudgetExtra>.forBudget(budgetId: String): Double =
    filter { it.parentBudgetId == budgetId }.sumOf { it.amount }
