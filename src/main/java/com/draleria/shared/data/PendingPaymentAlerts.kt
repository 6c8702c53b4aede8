/*
 * Turns finished budgets into alerts of money still owed, largest first. Each budget owes its
 * total plus its extras minus what was paid; the client map only supplies a fallback name and the
 * phone.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetExtra
import com.draleria.shared.model.Client
import com.draleria.shared.model.PendingPaymentAlert

/**
 * Función pura que calcula las alertas de cobros pendientes a partir de datos crudos.
 */
internal fun pendingPaymentAlerts(
    finishedList: List<Budget>,
    paidByBudget: Map<String, Double>,
    extras: List<BudgetExtra>,
    clientsById: Map<String, Client>,
): List<PendingPaymentAlert> {
    // Sums extras per parent budget; budgets without extras are absent here and count as 0.0
    // below.
    val extrasByBudget: Map<String, Double> = extras
        .groupBy { it.parentBudgetId }
        .mapValues { (_, list) -> list.sumOf { it.amount } }

    return finishedList
        .mapNotNull { budget ->
            val extrasTotal = extrasByBudget[budget.id] ?: 0.0
            // Example: total 1000 plus extras 150, with 900 paid, leaves 250 pending.
            val obraTotal = budget.totalAmount + extrasTotal
            val cobrado = paidByBudget[budget.id] ?: 0.0
            // Overpayment is clamped to zero, so the budget is dropped instead of showing a
            // negative debt.
            val pendiente = (obraTotal - cobrado).coerceAtLeast(0.0)
            // Importes por debajo de un céntimo no cuentan como pendientes.
            if (pendiente <= 0.009) return@mapNotNull null
            PendingPaymentAlert(
                budgetId = budget.id,
                title = budget.title.ifBlank { "Sin título" },
                clientName = budget.clientName.ifBlank {
                    // A blank client name and a missing client both end in the same placeholder.
                    clientsById[budget.clientId]?.name?.ifBlank { "Sin cliente" } ?: "Sin cliente"
                },
                clientId = budget.clientId,
                phone = clientsById[budget.clientId]?.phone ?: "",
                pendienteCobro = pendiente,
                budgetTotal = budget.totalAmount,
                extrasTotal = extrasTotal,
            )
        }
        .sortedByDescending { it.pendienteCobro }
}
