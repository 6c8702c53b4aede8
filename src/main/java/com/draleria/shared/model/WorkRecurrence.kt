/*
 * Defines recurrence period codes with Spanish labels and computes a repeating visit's next start.
 * nextStartAtMillis checks isRepeating first, then hands the step in weeks, months or years to
 * platformAddVisitPeriod.
 */
package com.draleria.shared.model

import com.draleria.shared.schedule.platformAddVisitPeriod

/**
 * Periodos de repetición.
 */
object WorkRecurrence {
    const val NONE = "none"
    const val WEEKLY = "weekly"
    const val BIWEEKLY = "biweekly"
    const val MONTHLY = "monthly"
    const val BIMONTHLY = "bimonthly"
    const val QUARTERLY = "quarterly"
    const val SEMIANNUAL = "semiannual"
    const val YEARLY = "yearly"

    /**
     * List order sets the display order; label reads the first pair whose code matches.
     */
    val options: List<Pair<String, String>> = listOf(
        NONE to "Sin repetir",
        WEEKLY to "Cada semana",
        BIWEEKLY to "Cada 2 semanas",
        MONTHLY to "Cada mes",
        BIMONTHLY to "Cada 2 meses",
        QUARTERLY to "Cada 3 meses",
        SEMIANNUAL to "Cada 6 meses",
        YEARLY to "Cada año"
    )

    /**
     * A code absent from options is returned as is; blank text gets the no-repeat label.
     */
    fun label(period: String): String =
        options.firstOrNull { it.first == period }?.second
            ?: if (period.isNotBlank() && period != NONE) period else "Sin repetir"

    /**
     * Any unknown non-blank code counts as repeating, though nextStartAtMillis then returns null
     * for it.
     */
    fun isRepeating(period: String): Boolean =
        period.isNotBlank() && period != NONE

    /**
     * Calcula la siguiente fecha/hora de inicio según el periodo elegido.
     */
    fun nextStartAtMillis(fromMillis: Long, period: String): Long? {
        // A zero or negative start yields null, as does a non-repeating period.
        if (!isRepeating(period) || fromMillis <= 0L) return null
        return when (period) {
            WEEKLY -> platformAddVisitPeriod(fromMillis, plusWeeks = 1)
            BIWEEKLY -> platformAddVisitPeriod(fromMillis, plusWeeks = 2)
            MONTHLY -> platformAddVisitPeriod(fromMillis, plusMonths = 1)
            BIMONTHLY -> platformAddVisitPeriod(fromMillis, plusMonths = 2)
            QUARTERLY -> platformAddVisitPeriod(fromMillis, plusMonths = 3)
            SEMIANNUAL -> platformAddVisitPeriod(fromMillis, plusMonths = 6)
            YEARLY -> platformAddVisitPeriod(fromMillis, plusYears = 1)
            else -> null
        }
    }

}
