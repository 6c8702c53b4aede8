package com.draleria.shared.schedule

data class ScheduledJob(
    val budgetId: String,
    val clientId: String,
    val title: String,
    val clientName: String,
    val start: CivilDate,
    val occupiedDays: List<CivilDate>,
    /** Expected work days; defaults to the number of occupied days, at least 1. */
    val estimatedDays: Int = occupiedDays.size.coerceAtLeast(1),
) {
    /**
     * Takes the list's last element rather than its latest date, and falls back to start when
     * empty.
     */
    val end: CivilDate get() = occupiedDays.lastOrNull() ?: start
}
