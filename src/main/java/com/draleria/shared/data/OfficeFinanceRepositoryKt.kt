@file:JvmName("OfficeFinanceRepositoryKt")

package com.draleria.shared.data

import com.draleria.shared.model.BudgetExtra
import com.draleria.shared.model.BudgetPayment
import dev.gitlive.firebase.firestore.DocumentSnapshot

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
