/*
 * Turns budgets and scheduled jobs into office dashboard data: per-status counts, alerts for sent
 * budgets still awaiting a reply, alerts for budgets pending invoice, today and upcoming job rows,
 * and a relative age label. Each function is a pure transformation of its input lists, and the
 * current time or date comes in through default parameters that callers can override.
 */
package com.draleria.shared.data

import com.draleria.shared.model.AwaitingReplyAlert
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.model.PendingInvoiceAlert
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.ScheduledJob
import com.draleria.shared.schedule.WorkSchedule

fun dashboardPipelineCounts(budgets: List<Budget>): Map<String, Int> {
    // Keys follow officeDashboardOrder. "accepted" and "completed_work" are counted with
    // BudgetStatus predicates, while every other key counts exact status matches, so a status with
    // no budgets maps to 0.
    return BudgetStatus.officeDashboardOrder.associateWith { status ->
        when (status) {
            "accepted" -> budgets.count { BudgetStatus.isActiveAccepted(it) }
            "completed_work" -> budgets.count { BudgetStatus.isCompletedWork(it) }
            else -> budgets.count { it.status == status }
        }
    }
}

fun buildAwaitingReplyAlerts(
    budgets: List<Budget>,
    nowMillis: Long = System.currentTimeMillis(),
    limit: Int = MAX_ALERT_ROWS
): List<AwaitingReplyAlert> {
    // The result is ordered oldest sent first and truncated to limit only after filtering.
    return budgets
        .filter { it.status == "sent" }
        .mapNotNull { budget ->
            val sentAt = budget.sentAtMillis ?: return@mapNotNull null
            // Budgets without sentAtMillis are dropped, as are budgets sent under three days ago;
            // one sent 2.9 days ago produces no alert.
            if (nowMillis - sentAt < AWAITING_REPLY_MIN_AGE_MS) return@mapNotNull null
            AwaitingReplyAlert(
                budgetId = budget.id,
                title = budget.title.ifBlank { "Sin título" },
                clientName = budget.clientName.ifBlank { "Sin cliente" },
                sentAtMillis = sentAt
            )
        }
        .sortedBy { it.sentAtMillis }
        .take(limit)
}

fun buildPendingInvoiceAlerts(
    budgets: List<Budget>,
    limit: Int = MAX_ALERT_ROWS
): List<PendingInvoiceAlert> {
    // Sorting by amount before take keeps the largest pending invoices.
    return budgets
        .filter { BudgetStatus.isPendingInvoice(it) }
        .sortedByDescending { it.totalAmount }
        .take(limit)
        .map { budget ->
            PendingInvoiceAlert(
                budgetId = budget.id,
                title = budget.title.ifBlank { "Sin título" },
                clientName = budget.clientName.ifBlank { "Sin cliente" },
                totalAmount = budget.totalAmount
            )
        }
}

fun buildTodayAndUpcomingJobs(
    jobs: List<ScheduledJob>,
    today: CivilDate = CivilDate.today(),
    horizonDays: Int = UPCOMING_HORIZON_DAYS
): Pair<List<DashboardJobRow>, List<DashboardJobRow>> {
    val horizon = today.plusDays(horizonDays)
    val rows = jobs.mapNotNull { job ->
        val occupiesToday = today in job.occupiedDays
        // The horizon is inclusive: if today is day 1, horizon is day 15, so a job starting on day
        // 15 counts and one starting on day 16 does not.
        val starts =
            job.start >= today && job.start <= horizon
        if (!occupiesToday && !starts) return@mapNotNull null
        DashboardJobRow(
            job = job,
            isToday = occupiesToday,
            startLabel = if (occupiesToday) "Hoy" else "Desde ${WorkSchedule.formatShort(job.start)}"
        )
    }.sortedWith(
        compareBy<DashboardJobRow>({ !it.isToday }, { it.job.start })
    )
    // Today rows sort first and rows then sort by start, so both lists keep start order; only
    // upcoming is capped at six.
    val todayRows = rows.filter { it.isToday }
    val upcoming = rows.filter { !it.isToday }.take(6)
    return todayRows to upcoming
}

fun formatSentAgeLabel(sentAtMillis: Long, nowMillis: Long = System.currentTimeMillis()): String {
    // Division floors to whole days, so 47 hours gives "Hace 1 día"; a future sentAtMillis clamps
    // to 0, "Hoy".
    val days = ((nowMillis - sentAtMillis) / (24L * 60 * 60 * 1000)).toInt().coerceAtLeast(0)
    return when (days) {
        0 -> "Hoy"
        1 -> "Hace 1 día"
        else -> "Hace $days días"
    }
}

private const val AWAITING_REPLY_MIN_AGE_MS = 3L * 24 * 60 * 60 * 1000
private const val MAX_ALERT_ROWS = 8
private const val UPCOMING_HORIZON_DAYS = 14
