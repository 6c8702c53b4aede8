/*
 * Tests the pure dashboard functions with inline inputs and no backend. They cover pipeline counts
 * by status, awaiting-reply alerts with their age label, pending-invoice alerts and the split of
 * scheduled jobs into today and upcoming rows. Each boundary (three days since sending, the
 * default limits, the fourteen-day window) is pinned by a case on either side.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetMaterialLine
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.ScheduledJob
import kotlin.test.Test
import kotlin.test.assertEquals

class OfficeDashboardLogicTest {
    /**
     * One day in milliseconds, the unit for every date offset below.
     */
    private val day = 86_400_000L

    @Test
    fun pipelineSplitsAcceptedByFinishedWork() {
        val budgets = listOf(
            Budget(status = "draft"), Budget(status = "draft"), Budget(status = "sent"),
            Budget(status = "accepted"), Budget(status = "accepted", workFinished = true),
            Budget(status = "accepted", workFinished = true, invoiced = true), Budget(status = "archived"),
            Budget(status = "completed_work"), Budget(status = "weird"),
        )
        // Accepted work with workFinished counts as completed_work, invoiced or not. Together with
        // the explicit completed_work budget that gives 2, leaving one accepted. "weird" is
        // dropped, and rejected appears with 0.
        assertEquals(
            mapOf("draft" to 2, "sent" to 1, "accepted" to 1, "completed_work" to 2, "rejected" to 0, "archived" to 1),
            dashboardPipelineCounts(budgets),
        )
        // The six keys keep this fixed order even for an empty list.
        assertEquals(listOf("draft", "sent", "accepted", "completed_work", "rejected", "archived"), dashboardPipelineCounts(emptyList()).keys.toList())
    }

    @Test
    fun awaitingReplyNeedsThreeDaysOldestFirst() {
        val now = 100 * day
        // "edge", sent exactly three days ago, qualifies, while "young", one millisecond later,
        // does not. A missing sentAtMillis and any non-sent status exclude a budget.
        val budgets = listOf(
            Budget(id = "young", status = "sent", sentAtMillis = now - 3 * day + 1),
            Budget(id = "edge", status = "sent", sentAtMillis = now - 3 * day, title = "T", clientName = "C"),
            Budget(id = "old", status = "sent", sentAtMillis = now - 10 * day),
            Budget(id = "noDate", status = "sent"),
            Budget(id = "accepted", status = "accepted", sentAtMillis = now - 20 * day),
        )
        val alerts = buildAwaitingReplyAlerts(budgets, now)
        // Alerts run oldest first.
        assertEquals(listOf("old", "edge"), alerts.map { it.budgetId })
        // A blank title and a blank client name fall back to "Sin título" and "Sin cliente".
        assertEquals("Sin título" to "Sin cliente", alerts[0].title to alerts[0].clientName)
        assertEquals("T" to "C", alerts[1].title to alerts[1].clientName)
        assertEquals(listOf("old"), buildAwaitingReplyAlerts(budgets, now, limit = 1).map { it.budgetId })
        val many = (1..10).map { Budget(id = "$it", status = "sent", sentAtMillis = it * day) }
        // Ten budgets sent on days 1 to 10, now day 50: all qualify, and the default limit keeps
        // the eight oldest.
        assertEquals((1..8).map { "$it" }, buildAwaitingReplyAlerts(many, 50 * day).map { it.budgetId })

        // A sent time in the future still reads "Hoy".
        assertEquals("Hoy", formatSentAgeLabel(now + day, now))
        // 47 hours rounds down to one whole day.
        assertEquals("Hace 1 día", formatSentAgeLabel(now - 47 * 3_600_000L, now))
        assertEquals("Hace 5 días", formatSentAgeLabel(now - 5 * day, now))
    }

    @Test
    fun pendingInvoiceKeepsLargestFinishedUninvoiced() {
        fun b(id: String, total: Double, status: String = "accepted", finished: Boolean = true, invoiced: Boolean = false) =
            Budget(id = id, status = status, workFinished = finished, invoiced = invoiced, materialLines = listOf(BudgetMaterialLine(price = total)))
        val budgets = listOf(
            b("small", 10.0), b("big", 500.0), b("mid", 100.0),
            b("invoiced", 900.0, invoiced = true), b("running", 900.0, finished = false), b("sent", 900.0, status = "sent"),
        )
        val alerts = buildPendingInvoiceAlerts(budgets)
        // Only accepted, finished, uninvoiced work is kept, sorted by total with the largest
        // first.
        assertEquals(listOf("big", "mid", "small"), alerts.map { it.budgetId })
        assertEquals(500.0, alerts[0].totalAmount)
        assertEquals("Sin título", alerts[0].title)
        assertEquals(listOf("big", "mid"), buildPendingInvoiceAlerts(budgets, limit = 2).map { it.budgetId })
    }

    @Test
    fun todayAndUpcomingJobs() {
        val today = CivilDate(2024, 5, 15)
        fun job(id: String, start: CivilDate, days: Int = 1) =
            ScheduledJob(id, "c", id, "cl", start, (0 until days).map { start.plusDays(it) })
        val jobs = listOf(
            job("late", today.plusDays(14)), job("tooLate", today.plusDays(15)),
            job("running", today.plusDays(-2), 3), job("finished", today.plusDays(-3), 2),
            job("startsToday", today), job("soon", today.plusDays(1)),
        ) + (2..7).map { job("u$it", today.plusDays(it)) }
        val (todayRows, upcoming) = buildTodayAndUpcomingJobs(jobs, today)
        // Today's rows are jobs with a day equal to today: "running", started two days ago for
        // three days, covers today, while "finished" ended yesterday.
        assertEquals(listOf("running", "startsToday"), todayRows.map { it.job.budgetId })
        // A job already running is labelled "Hoy" just like one starting today.
        assertEquals(listOf("Hoy", "Hoy"), todayRows.map { it.startLabel })
        // Upcoming jobs start after today, sorted by start, and are capped at six, so u7 and
        // "late" are cut.
        assertEquals(listOf("soon", "u2", "u3", "u4", "u5", "u6"), upcoming.map { it.job.budgetId })
        // The upcoming label is "Desde" plus the start day and short Spanish month: 15 May plus
        // one day is "16 may".
        assertEquals("Desde 16 may", upcoming[0].startLabel)
        val (_, few) = buildTodayAndUpcomingJobs(listOf(job("late", today.plusDays(14)), job("tooLate", today.plusDays(15))), today)
        // With the cap out of the way, a start 14 days ahead is included and one 15 days ahead is
        // not.
        assertEquals(listOf("late"), few.map { it.job.budgetId })
    }
}
