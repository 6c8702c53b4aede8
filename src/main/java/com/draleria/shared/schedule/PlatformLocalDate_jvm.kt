/*
 * Implements the platform date hooks on java.time, resolving every instant in the system default
 * zone. The same epoch millis can therefore map to different civil dates on machines set to
 * different zones. Formatters return a dash for zero or negative millis, and parsers return null
 * on any failure.
 */
package com.draleria.shared.schedule

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val dateTimeFmt = DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", Locale.forLanguageTag("es-ES"))
private val timeHmFmt = DateTimeFormatter.ofPattern("HH:mm")
private val dateDmYFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")

private fun getZone(): ZoneId {
    return ZoneId.systemDefault()
}

fun platformToday(): CivilDate {
    val ld = LocalDate.now(getZone())
    return CivilDate(ld.year, ld.monthValue, ld.dayOfMonth)
}

fun platformCivilDateFromEpochMillis(millis: Long): CivilDate {
    val ld = Instant.ofEpochMilli(millis).atZone(getZone()).toLocalDate()
    return CivilDate(ld.year, ld.monthValue, ld.dayOfMonth)
}

fun platformFormatDateTime(millis: Long): String {
    if (millis <= 0L) return "—"
    val zdt = Instant.ofEpochMilli(millis).atZone(getZone())
    return zdt.format(dateTimeFmt)
}

fun platformFormatTimeHm(millis: Long): String {
    if (millis <= 0L) return "—"
    val zdt = Instant.ofEpochMilli(millis).atZone(getZone())
    return zdt.format(timeHmFmt)
}

/**
 * Expects dateYmd as ISO yyyy-MM-dd and timeHm as exactly two colon-separated integers;
 * out-of-range hours or minutes throw and yield null.
 */
fun platformParseLocalDateTime(dateYmd: String, timeHm: String): Long? {
    return try {
        val date = LocalDate.parse(dateYmd.trim())
        val tp = timeHm.trim().split(':')
        require(tp.size == 2)
        val time = LocalTime.of(tp[0].toInt(), tp[1].toInt())
        // A local time inside a DST gap is shifted forward by the gap, and an ambiguous time in an
        // overlap takes the earlier offset.
        LocalDateTime.of(date, time).atZone(getZone()).toInstant().toEpochMilli()
    } catch (_: Throwable) {
        null
    }
}

fun platformFormatDateDmY(millis: Long): String {
    if (millis <= 0L) return "—"
    val date = Instant.ofEpochMilli(millis).atZone(getZone()).toLocalDate()
    return date.format(dateDmYFmt)
}

fun platformParseDateDmY(dateDmY: String): Long? {
    return try {
        val date = LocalDate.parse(dateDmY.trim(), dateDmYFmt)
        date.atStartOfDay(getZone()).toInstant().toEpochMilli()
    } catch (_: Throwable) {
        null
    }
}

fun platformEpochMillisFromCivilDate(date: CivilDate): Long {
    val ld = LocalDate.of(date.year, date.month, date.day)
    // atStartOfDay returns the first valid instant of the date, which is later than 00:00 when the
    // zone skips midnight.
    return ld.atStartOfDay(getZone()).toInstant().toEpochMilli()
}

fun platformAddVisitPeriod(fromMillis: Long, plusWeeks: Int = 0, plusMonths: Int = 0, plusYears: Int = 0): Long {
    // Adds weeks, then months, then years in local zone terms; month steps clamp to the last valid
    // day, e.g. Jan 31 plus one month gives Feb 28 or 29.
    val zdt = Instant.ofEpochMilli(fromMillis).atZone(getZone())
    return zdt.plusWeeks(plusWeeks.toLong())
        .plusMonths(plusMonths.toLong())
        .plusYears(plusYears.toLong())
        .toInstant().toEpochMilli()
}
