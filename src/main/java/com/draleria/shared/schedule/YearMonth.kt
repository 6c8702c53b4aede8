/*
 * Year-and-month value for stepping a calendar. previous and next wrap across year boundaries,
 * label uses the shared Spanish month names, and current reads CivilDate.today().
 */
package com.draleria.shared.schedule

data class YearMonth(val year: Int, val month: Int) {
    fun previous(): YearMonth =
        if (month == 1) YearMonth(year - 1, 12) else YearMonth(year, month - 1)

    fun next(): YearMonth =
        if (month == 12) YearMonth(year + 1, 1) else YearMonth(year, month + 1)

    fun label(): String {
        // An out-of-range month prints its number.
        val name = MONTH_NAMES_ES.getOrElse(month - 1) { month.toString() }
        return "$name $year"
    }

    companion object {
        fun current(): YearMonth {
            val today = CivilDate.today()
            return YearMonth(today.year, today.month)
        }
    }
}
