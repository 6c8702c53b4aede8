/*
 * Turns a budget list into finished-work rows by keeping completed works, then combining the
 * repository's paid totals for their ids with all extras. Each combined result is forwarded to the
 * collector; extras failures become an empty list.
 */
package com.draleria.shared.ui

import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Transform body: keeps the completed works and emits their rows, combining
 * paid totals with extras (extras errors fall back to an empty list).
 */
internal class FinishedWorksLatestTransform(private val financeRepo: OfficeFinanceRepository) {
    suspend fun transform(collector: FlowCollector<List<FinishedWorkRow>>, budgets: List<Budget>) {
        val finished = budgets.filter { BudgetStatus.isCompletedWork(it) }
        // With no completed works, a single empty list is emitted and the repository is never
        // queried.
        val flow: Flow<List<FinishedWorkRow>> = if (finished.isEmpty()) {
            flowOf(emptyList<FinishedWorkRow>())
        } else {
            val builder = FinishedWorkRowBuilder(finished)
            val extrasHandler = FinishedWorksExtrasCatchHandler()
            // Emits only after both flows have produced a value, then again whenever either
            // changes.
            combine(
                financeRepo.observePaidTotals(finished.map { it.id }),
                financeRepo.observeAllExtras().catch { e -> extrasHandler.handle(this, e) },
            ) { paid, extras -> builder.build(paid, extras) }
        }
        collector.emitAll(flow)
    }
}
