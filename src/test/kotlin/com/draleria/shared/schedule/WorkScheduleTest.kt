/*
 * Checks the calendar layer: CivilDate order, ISO weekday and day arithmetic across months, leap
 * years and year ends. It also covers the working-weekday list, laying a job over working days,
 * deriving jobs from budgets and querying them by month, day and overlap, and the month grid with
 * its Spanish labels. Most cases use the default working week held in monFri.
 */
package com.draleria.shared.schedule

import com.draleria.shared.model.Budget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WorkScheduleTest {
    private fun d(y: Int, m: Int, day: Int) = CivilDate(y, m, day)
    private val monFri = DEFAULT_WORKING_WEEKDAYS

    @Test
    fun civilDateOrderAndIsoWeekday() {
        assertTrue(d(2023, 12, 31) < d(2024, 1, 1))
        assertTrue(d(2024, 2, 29) < d(2024, 3, 1))
        val expected = mapOf(
            d(2024, 1, 1) to 1, d(2024, 2, 29) to 4, d(2023, 12, 31) to 7, d(2000, 3, 1) to 3,
            d(1900, 3, 1) to 4,
        )
        expected.forEach { (date, wd) -> assertEquals(wd, date.isoWeekday(), date.toString()) }
    }

    @Test
    fun plusDaysCarriesAndBorrowsAcrossMonthsAndYears() {
        assertEquals(d(2024, 2, 2), d(2024, 1, 30).plusDays(3))
        assertEquals(d(2024, 2, 29), d(2024, 2, 28).plusDays(1))
        assertEquals(d(2023, 3, 1), d(2023, 2, 28).plusDays(1))
        assertEquals(d(2025, 1, 1), d(2024, 12, 31).plusDays(1))
        assertEquals(d(2025, 1, 1), d(2024, 1, 1).plusDays(366))
        assertEquals(d(2023, 12, 31), d(2024, 1, 1).plusDays(-1))
        // Going back 31 days from 31 March lands on 29 February of the leap year 2024.
        assertEquals(d(2024, 2, 29), d(2024, 3, 31).plusDays(-31))
        assertEquals(29, daysInMonth(2000, 2))
        assertEquals(28, daysInMonth(1900, 2))
        // Month 13 is not rejected here: it yields 30, and formatShort, formatFull and label below
        // also accept it.
        assertEquals(30, daysInMonth(2023, 13))
        // A time inside the day still converts back to that date.
        val noon = d(2024, 1, 15).toEpochMillis() + 12 * 3_600_000L
        assertEquals(d(2024, 1, 15), CivilDate.fromEpochMillis(noon))
    }

    @Test
    fun workingWeekdaysAreNormalised() {
        // Out-of-range values are dropped, duplicates removed and the rest sorted, so 5, 1, 9, 1
        // gives 1, 5. A null list, or one with nothing valid, falls back to the default.
        assertEquals(listOf(1, 5), normalizeWorkingWeekdays(listOf(5, 1, 9, 1)))
        assertEquals(monFri, normalizeWorkingWeekdays(null))
        assertEquals(monFri, normalizeWorkingWeekdays(listOf(0, 8)))
        // 1 June 2024 is a Saturday and 31 May a Friday, so an empty list behaves like the default
        // week rather than like a week with no working days.
        assertTrue(WorkSchedule.isWorkingDay(d(2024, 6, 1), listOf(6)))
        assertFalse(WorkSchedule.isWorkingDay(d(2024, 6, 1), emptyList()))
        assertTrue(WorkSchedule.isWorkingDay(d(2024, 5, 31), emptyList()))
    }

    @Test
    fun occupyingWorkingDaysSkipsRestDaysAndIsCapped() {
        // Three days from Friday 31 May skip the weekend: Friday, Monday and Tuesday.
        assertEquals(listOf(d(2024, 5, 31), d(2024, 6, 3), d(2024, 6, 4)), WorkSchedule.occupyWorkingDays(d(2024, 5, 31), 3, monFri))
        // Zero days still occupy one day, moved from Saturday to the next working day.
        assertEquals(listOf(d(2024, 6, 3)), WorkSchedule.occupyWorkingDays(d(2024, 6, 1), 0, monFri))
        assertTrue(WorkSchedule.isValidStart(d(2024, 5, 31), 3, monFri))
        assertFalse(WorkSchedule.isValidStart(d(2024, 6, 1), 3, monFri), "Saturday start")
        assertTrue(WorkSchedule.isValidStart(d(2024, 1, 1), 100, listOf(1)))
        // With only Mondays the scan stops at 115 days, so a 200-day job has no valid start while
        // a 100-day one fits.
        assertEquals(115, WorkSchedule.occupyWorkingDays(d(2024, 1, 1), 200, listOf(1)).size)
        assertFalse(WorkSchedule.isValidStart(d(2024, 1, 1), 200, listOf(1)), "scan runs out")
    }

    @Test
    fun scheduledJobsFromAcceptedUnfinishedBudgets() {
        // Budgets store a start time of 9:00 on the day, which must still map to that date.
        fun at(date: CivilDate) = date.toEpochMillis() + 9 * 3_600_000L
        val budgets = listOf(
            Budget(id = "b", status = "accepted", startDateMillis = at(d(2024, 6, 3)), estimatedDays = 2, title = "T", clientName = "Ana"),
            Budget(id = "a", status = "accepted", startDateMillis = at(d(2024, 5, 30)), estimatedDays = 3),
            Budget(id = "noDate", status = "accepted"),
            Budget(id = "done", status = "accepted", startDateMillis = at(d(2024, 5, 1)), workFinished = true),
            Budget(id = "sent", status = "sent", startDateMillis = at(d(2024, 5, 1))),
        )
        // Only accepted, unfinished budgets with a start date become jobs, sorted by start. So a
        // (30 May) comes before b (3 June), and noDate, done and sent are left out.
        val jobs = WorkSchedule.scheduledJobs(budgets, monFri)
        assertEquals(listOf("a", "b"), jobs.map { it.budgetId })
        assertEquals("Sin título" to "Cliente", jobs[0].title to jobs[0].clientName)
        // Job a covers Thursday 30 May, Friday 31 May and Monday 3 June, and its end is that last
        // day.
        assertEquals(listOf(d(2024, 5, 30), d(2024, 5, 31), d(2024, 6, 3)), jobs[0].occupiedDays)
        assertEquals(d(2024, 6, 3), jobs[0].end)

        val june = YearMonth(2024, 6)
        assertEquals(listOf("a", "b"), WorkSchedule.jobsOverlappingMonth(jobs, june).map { it.budgetId })
        assertEquals(listOf("a"), WorkSchedule.jobsOverlappingMonth(jobs, june.previous()).map { it.budgetId })
        // 3 June is held by both a and b, and 4 June only by b. The distinct days are 30 and 31
        // May and 3 and 4 June.
        assertEquals(2, WorkSchedule.occupancyCount(jobs)[d(2024, 6, 3)])
        assertEquals(1, WorkSchedule.occupancyCount(jobs)[d(2024, 6, 4)])
        assertEquals(4, WorkSchedule.occupiedSet(jobs).size)
        val preview = setOf(d(2024, 6, 4), d(2024, 6, 5))
        assertEquals(listOf("b"), WorkSchedule.conflictingJobs(preview, jobs).map { it.budgetId })
        assertEquals(setOf(d(2024, 6, 4)), WorkSchedule.overlappingDates(preview, jobs[1].occupiedDays.toSet()))
    }

    @Test
    fun monthGridAndLabels() {
        // September 2024 begins on a Sunday, which leaves six empty cells in a Monday-first grid;
        // January 2024 begins on a Monday.
        assertEquals(6, WorkSchedule.leadingEmptyCells(YearMonth(2024, 9)))
        assertEquals(0, WorkSchedule.leadingEmptyCells(YearMonth(2024, 1)))
        val feb = WorkSchedule.daysInMonth(YearMonth(2024, 2))
        assertEquals(d(2024, 2, 1) to d(2024, 2, 29), feb.first() to feb.last())
        assertEquals(29, feb.size)
        assertEquals("5 sep", WorkSchedule.formatShort(d(2024, 9, 5)))
        assertEquals("5 ", WorkSchedule.formatShort(d(2024, 13, 5)))
        assertEquals("5 septiembre 2024", WorkSchedule.formatFull(d(2024, 9, 5)))
        assertEquals("5 13 2024", WorkSchedule.formatFull(d(2024, 13, 5)))
        assertEquals(YearMonth(2023, 12), YearMonth(2024, 1).previous())
        assertEquals(YearMonth(2025, 1), YearMonth(2024, 12).next())
        assertEquals("Junio 2024", YearMonth(2024, 6).label())
        assertEquals("13 2024", YearMonth(2024, 13).label())
    }
}
