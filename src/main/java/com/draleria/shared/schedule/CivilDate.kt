/*
 * Zone-free calendar date that orders by year, month and day, computes its weekday and day offsets
 * by arithmetic, and leaves epoch-millis conversion to the platform functions.
 */
package com.draleria.shared.schedule

/**
 * Calendar date independent of time zone.
 */
data class CivilDate(val year: Int, val month: Int, val day: Int) : Comparable<CivilDate> {

    override fun compareTo(other: CivilDate): Int =
        compareValuesBy(this, other, { it.year }, { it.month }, { it.day })

    /** ISO week day: 1 = Monday … 7 = Sunday (Sakamoto). */
    fun isoWeekday(): Int {
        // January and February count as months of the previous year, so the leap-day term applies
        // after February; e.g. 2024-01-01 uses y=2023, giving (2023+505-20+5+0+1)%7 = 1, Monday.
        val y = if (month < 3) year - 1 else year
        val t = intArrayOf(0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4)
        val w = (y + y / 4 - y / 100 + y / 400 + t[month - 1] + day) % 7
        // The formula gives 0 for Sunday, which becomes ISO 7.
        return if (w == 0) 7 else w
    }

    fun plusDays(days: Int): CivilDate {
        var y = year
        var m = month
        var d = day + days
        // Carries overflow forward one month at a time, e.g. Jan 30 plus 5 gives d=35, minus 31
        // leaves Feb 4; a negative result skips this loop and is borrowed back below.
        while (true) {
            val dim = daysInMonth(y, m)
            if (d <= dim) break
            d -= dim
            if (++m > 12) {
                m = 1
                y++
            }
        }
        while (d < 1) {
            if (--m < 1) {
                m = 12
                y--
            }
            d += daysInMonth(y, m)
        }
        return CivilDate(y, m, d)
    }

    /** Epoch millis of local midnight of this date. */
    fun toEpochMillis(): Long = platformEpochMillisFromCivilDate(this)

    companion object {
        fun today(): CivilDate = platformToday()

        fun fromEpochMillis(millis: Long): CivilDate = platformCivilDateFromEpochMillis(millis)
    }
}
