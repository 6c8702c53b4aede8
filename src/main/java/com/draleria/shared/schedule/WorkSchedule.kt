/*
 * Turns budgets into scheduled jobs that each occupy a run of working days, then supplies helpers
 * for conflicts, per-day occupancy, month grids and Spanish date labels. Working weekdays are ISO
 * numbers (1 = Monday … 7 = Sunday) and pass through normalizeWorkingWeekdays on every check, so
 * an empty or invalid list means Monday to Friday. occupyWorkingDays walks forward one calendar
 * day at a time from the start. The conflict and overlap helpers compare the resulting sets of
 * occupied dates.
 */
package com.draleria.shared.schedule

import com.draleria.shared.model.Budget

/** Lunes..viernes en formato ISO. */
val DEFAULT_WORKING_WEEKDAYS: List<Int> = listOf(1, 2, 3, 4, 5)

/** Días laborables normalizados (1..7), con fallback L-V si viene vacío. */
fun normalizeWorkingWeekdays(raw: List<Int>?): List<Int> {
    val list = raw ?: emptyList()
    // Drops out-of-range values and duplicates and sorts the rest, e.g. [7, 0, 3, 3] becomes [3,
    // 7].
    val cleaned = list.filter { it in 1..7 }.distinct().sorted()
    return if (cleaned.isEmpty()) DEFAULT_WORKING_WEEKDAYS else cleaned
}

internal val MONTH_NAMES_ES = listOf(
    "Enero",
    "Febrero",
    "Marzo",
    "Abril",
    "Mayo",
    "Junio",
    "Julio",
    "Agosto",
    "Septiembre",
    "Octubre",
    "Noviembre",
    "Diciembre",
)

fun daysInMonth(year: Int, month: Int): Int {
    val days = intArrayOf(0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    if (month == 2 && isLeapYear(year)) return 29
    // Index 0 is padding so the month number indexes the array directly, and an out-of-range month
    // falls back to 30.
    return days.getOrElse(month) { 30 }
}

/**
 * Gregorian rule: 1900 is not a leap year, 2000 is.
 */
private fun isLeapYear(year: Int): Boolean = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0

object WorkSchedule {

    fun isWorkingDay(date: CivilDate, workingWeekdays: List<Int>): Boolean =
        normalizeWorkingWeekdays(workingWeekdays).toSet().contains(date.isoWeekday())

    fun isValidStart(start: CivilDate, estimatedDays: Int, workingWeekdays: List<Int>): Boolean {
        if (!isWorkingDay(start, workingWeekdays)) return false
        // The start must itself be a working day, and all required days must fit within the
        // 800-day scan limit of occupyWorkingDays. Zero or negative estimates count as one day.
        return occupyWorkingDays(start, estimatedDays, workingWeekdays).size >= estimatedDays.coerceAtLeast(1)
    }

    fun conflictingJobs(previewOccupied: Set<CivilDate>, otherJobs: List<ScheduledJob>): List<ScheduledJob> =
        otherJobs.filter { job -> job.occupiedDays.any { it in previewOccupied } }

    fun overlappingDates(previewOccupied: Set<CivilDate>, occupiedDays: Set<CivilDate>): Set<CivilDate> =
        previewOccupied.intersect(occupiedDays)

    fun occupyWorkingDays(start: CivilDate, estimatedDays: Int, workingWeekdays: List<Int>): List<CivilDate> {
        val needed = estimatedDays.coerceAtLeast(1)
        val result = ArrayList<CivilDate>(needed)
        var cursor = start
        var guard = 0
        // Scans at most 800 calendar days, so the list can come back shorter than needed. Example:
        // a Saturday start with Monday–Friday and 3 days skips Saturday and Sunday, giving Monday,
        // Tuesday and Wednesday.
        while (result.size < needed && guard < 800) {
            if (isWorkingDay(cursor, workingWeekdays)) {
                result.add(cursor)
            }
            cursor = cursor.plusDays(1)
            guard++
        }
        return result
    }

    fun occupancyCount(jobs: List<ScheduledJob>): Map<CivilDate, Int> {
        val counts = LinkedHashMap<CivilDate, Int>()
        for (job in jobs) {
            for (day in job.occupiedDays) {
                // Each occupied day counts once per job, so a value above 1 marks a double-booked
                // day. Keys keep first-seen order.
                counts[day] = (counts[day] ?: 0) + 1
            }
        }
        return counts
    }

    fun daysInMonth(yearMonth: YearMonth): List<CivilDate> {
        val days = com.draleria.shared.schedule.daysInMonth(
            yearMonth.year,
            yearMonth.month,
        )
        return (1..days).map { day -> CivilDate(yearMonth.year, yearMonth.month, day) }
    }

    /** Día de la semana del día 1 (0 = lunes ... 6 = domingo). */
    fun leadingEmptyCells(yearMonth: YearMonth): Int {
        val first = CivilDate(yearMonth.year, yearMonth.month, 1)
        // isoWeekday 1..7 becomes 0..6 blank cells in a Monday-first grid, e.g. a month starting
        // on Thursday gets 3.
        return first.isoWeekday() - 1
    }

    fun scheduledJobs(budgets: List<Budget>, workingWeekdays: List<Int>): List<ScheduledJob> =
        budgets
            .filter {
                // Only accepted, dated and unfinished budgets pass, which is what makes the !!
                // below hold.
                it.status == "accepted" &&
                    it.startDateMillis != null &&
                    !it.workFinished
            }
            .map { budget ->
                val start = CivilDate.fromEpochMillis(budget.startDateMillis!!)
                ScheduledJob(
                    budgetId = budget.id,
                    clientId = budget.clientId,
                    title = budget.title.ifBlank { "Sin título" },
                    clientName = budget.clientName.ifBlank { "Cliente" },
                    start = start,
                    occupiedDays = occupyWorkingDays(start, budget.estimatedDays, workingWeekdays),
                    estimatedDays = budget.estimatedDays,
                )
            }
            .sortedBy { it.start }

    fun occupiedSet(jobs: List<ScheduledJob>): Set<CivilDate> =
        jobs.flatMap { it.occupiedDays }.toSet()

    fun jobsOverlappingMonth(jobs: List<ScheduledJob>, yearMonth: YearMonth): List<ScheduledJob> {
        val monthDays = daysInMonth(yearMonth).toSet()
        return jobs.filter { job -> job.occupiedDays.any { it in monthDays } }
    }

    fun formatShort(date: CivilDate): String {
        // Gives a lowercase three-letter month, e.g. March 5 becomes "5 mar". An invalid month
        // leaves the month text empty.
        val month = MONTH_NAMES_ES.getOrElse(date.month - 1) { "" }.take(3).lowercase()
        return "${date.day} $month"
    }

    fun formatFull(date: CivilDate): String {
        // An invalid month shows its number instead of a name.
        val month = MONTH_NAMES_ES.getOrElse(date.month - 1) { date.month.toString() }.lowercase()
        return "${date.day} $month ${date.year}"
    }
}
