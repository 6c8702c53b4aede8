/*
 * Checks OfficeTimeClockExcel in two steps. fromLogs merges closed work logs with live presences
 * into rows, and buildSpreadsheetXml renders those rows as spreadsheet XML. Times are hour offsets
 * from base, so the expected clock texts, durations and order follow directly from the arithmetic.
 */
package com.draleria.shared.util

import com.draleria.shared.model.OfficeOnSitePresence
import com.draleria.shared.model.OfficeOnSiteWorkLog
import com.draleria.shared.schedule.CivilDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OfficeTimeClockExcelTest {
    private val hour = 3_600_000L
    /**
     * The expected 08:00 and 15/01/2024 texts rely on base reading back as midnight of that day.
     */
    private val base = CivilDate(2024, 1, 15).toEpochMillis()

    @Test
    fun rowsMergeClosedLogsAndActivePresenceNewestFirst() {
        val logs = listOf(
            OfficeOnSiteWorkLog(workerName = "", budgetTitle = " ", crewName = "  Grupo A ", startedAtMillis = base + 8 * hour,
                endedAtMillis = base + 9 * hour, durationMillis = -5, reviewed = true, manualEntry = true),
            OfficeOnSiteWorkLog(workerName = "Luis", budgetTitle = "Baño", startedAtMillis = base + 12 * hour,
                endedAtMillis = base + 14 * hour, durationMillis = 2 * hour),
        )
        val live = listOf(
            OfficeOnSitePresence(workerName = "Eva", budgetId = "b", budgetTitle = "Cocina", startedAtMillis = base + 10 * hour),
            OfficeOnSitePresence(workerName = "Idle", budgetId = "", startedAtMillis = base + 11 * hour),
            OfficeOnSitePresence(workerName = "Zero", budgetId = "b", startedAtMillis = 0L),
            OfficeOnSitePresence(workerName = "Future", budgetId = "b", startedAtMillis = base + 20 * hour),
        )
        // With now at 13h, Eva runs from 10h and gets 3h. Future starts at 20h and is clamped to
        // 0. Idle has no budget id, and Zero has no start time, so neither appears.
        val rows = OfficeTimeClockExcel.fromLogs(logs, live, nowMillis = base + 13 * hour)
        // Newest start first: Future 20h, Luis 12h, Eva 10h, then the blank-named log from 8h.
        assertEquals(listOf("Future", "Luis", "Eva", "Sin nombre"), rows.map { it.workerName })
        val (future, luis, eva, unnamed) = rows
        assertEquals(0L, future.durationMillis)
        assertEquals(listOf(false, true, false), listOf(luis.open, eva.open, unnamed.open))
        assertEquals(3 * hour, eva.durationMillis)
        assertEquals(null, eva.endedAtMillis)
        // A blank budget title becomes Obra, and the crew name is trimmed.
        assertEquals("Obra" to "Grupo A", unnamed.budgetTitle to unnamed.crewName)
        // The negative stored duration of -5 is clamped to 0.
        assertEquals(0L, unnamed.durationMillis)
        assertTrue(unnamed.reviewed && unnamed.manualEntry)
    }

    @Test
    fun spreadsheetRowsAreEscapedAndHoursTruncated() {
        // The duration is 1h 59m 59s, or 7,199 seconds, which is 1.9997 hours.
        val rows = listOf(
            OfficeTimeClockExcel.Row("Ana & <Co>", "\"Obra\"", "", base + 8 * hour, base + 9 * hour + 59 * 60_000 + 59_000,
                hour + 59 * 60_000 + 59_000, open = false, reviewed = true),
            OfficeTimeClockExcel.Row("Eva", "Cocina", "G", base + 10 * hour, null, 5_400_000, open = true, manualEntry = true),
        )
        // The period label and filter appear as the Periodo and Filtro cells.
        val xml = OfficeTimeClockExcel.buildSpreadsheetXml(rows, "Enero 2024", "Todos")
        val lines = xml.lines()
        fun cells(line: String) = Regex("<Data ss:Type=\"\\w+\">(.*?)</Data>").findAll(line).map { it.groupValues[1] }.toList()
        assertEquals(listOf("Periodo", "Enero 2024", "Filtro", "Todos"), cells(lines.first { "Periodo" in it }))
        val header = lines.indexOfFirst { "Trabajador" in it }
        // An empty row separates the period line from the column headers.
        assertEquals("<Row></Row>", lines[header - 1])
        // The hours are truncated to 1.99 rather than rounded to 2.00, and the seconds are dropped
        // from the 09:59 end. An empty crew prints as a dash, and &, < and " are XML-escaped.
        assertEquals(
            listOf("15/01/2024", "Ana &amp; &lt;Co&gt;", "&quot;Obra&quot;", "—", "08:00", "09:59", "1.99", "Cerrado", "Sí", "No"),
            cells(lines[header + 1]),
        )
        // The 5,400,000 ms duration gives 1.5 hours. The open row has no end, so it shows a dash
        // and En curso, and its Sí lands in the manual-entry column.
        assertEquals(listOf("15/01/2024", "Eva", "Cocina", "G", "10:00", "—", "1.5", "En curso", "No", "Sí"), cells(lines[header + 2]))
        assertTrue(xml.trimEnd().endsWith("</Table></Worksheet></Workbook>"))
    }
}
