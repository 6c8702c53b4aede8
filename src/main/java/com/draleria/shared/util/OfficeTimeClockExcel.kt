/*
 * Turns closed work logs and currently active presences into a single list of rows, then writes
 * those rows as an Excel SpreadsheetML workbook string. fromLogs does the data step: closed logs
 * keep their stored duration, while each active presence gets a duration measured up to nowMillis.
 * buildSpreadsheetXml writes a row with the period and filter labels, an empty row, the column
 * titles and then one row per entry. No state is kept between calls.
 */
package com.draleria.shared.util

import com.draleria.shared.model.OfficeOnSitePresence
import com.draleria.shared.model.OfficeOnSiteWorkLog
import com.draleria.shared.schedule.platformFormatDateDmY
import com.draleria.shared.schedule.platformFormatTimeHm

/**
 * Filas y XML de fichajes.
 */
object OfficeTimeClockExcel {

    /**
     * endedAtMillis is null only for rows built from live presences, and durationMillis is never
     * negative when the row comes from fromLogs.
     */
    data class Row(
        val workerName: String,
        val budgetTitle: String,
        val crewName: String,
        val startedAtMillis: Long,
        val endedAtMillis: Long?,
        val durationMillis: Long,
        val open: Boolean,
        val reviewed: Boolean = false,
        val manualEntry: Boolean = false,
    )

    fun fromLogs(
        logs: List<OfficeOnSiteWorkLog>,
        live: List<OfficeOnSitePresence>,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<Row> {
        /**
         * Blank worker or budget names get placeholder text, and the crew name is trimmed so that
         * a whitespace-only value later prints as a dash.
         */
        val closed = logs.map { l ->
            Row(
                workerName = l.workerName.ifBlank { "Sin nombre" },
                budgetTitle = l.budgetTitle.ifBlank { "Obra" },
                crewName = l.crewName.trim(),
                startedAtMillis = l.startedAtMillis,
                endedAtMillis = l.endedAtMillis,
                durationMillis = l.durationMillis.coerceAtLeast(0L),
                open = false,
                reviewed = l.reviewed,
                manualEntry = l.manualEntry,
            )
        }
        /**
         * Inactive presences are dropped. For example, a presence started 90 minutes before
         * nowMillis gets 5,400,000 ms, and a start in the future is clamped to 0.
         */
        val open = live.filter { it.isActive }.map { p ->
            Row(
                workerName = p.workerName.ifBlank { "Sin nombre" },
                budgetTitle = p.budgetTitle.ifBlank { "Obra" },
                crewName = p.crewName.trim(),
                startedAtMillis = p.startedAtMillis,
                endedAtMillis = null,
                durationMillis = (nowMillis - p.startedAtMillis).coerceAtLeast(0L),
                open = true,
                reviewed = false,
                manualEntry = false,
            )
        }
        /**
         * Rows are sorted with the newest start first. The sort is stable, so on equal start times
         * closed rows stay ahead of open ones.
         */
        return (closed + open).sortedByDescending { it.startedAtMillis }
    }

    fun buildSpreadsheetXml(
        rows: List<Row>,
        periodLabel: String,
        filterLabel: String,
    ): String {
        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.appendLine("""<?mso-application progid="Excel.Sheet"?>""")
        sb.appendLine(
            """<Workbook xmlns="urn:schemas-microsoft-com:office:spreadsheet"
 xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">""",
        )
        sb.appendLine("<Worksheet ss:Name=\"Fichajes\"><Table>")
        sb.appendLine("<Row>${cell("Periodo")}${cell(periodLabel)}${cell("Filtro")}${cell(filterLabel)}</Row>")
        sb.appendLine("<Row></Row>")
        sb.appendLine(
            "<Row>${cell("Fecha")}${cell("Trabajador")}${cell("Obra")}${cell("Grupo")}${cell("Entrada")}${cell("Salida")}" +
                "${cell("Horas")}${cell("Estado")}${cell("Revisado")}${cell("Manual")}</Row>",
        )
        for (r in rows) {
            val date = platformFormatDateDmY(r.startedAtMillis)
            val entrada = platformFormatTimeHm(r.startedAtMillis)
            // A dash is shown both when there is no end time and when the formatter returns null.
            val salida = r.endedAtMillis?.let { platformFormatTimeHm(it) ?: "—" } ?: "—"
            // For example, 5,400,000 ms / 3,600,000 gives 1.5 hours.
            val hours = r.durationMillis / 3_600_000.0
            val estado = if (r.open) "En curso" else "Cerrado"
            val grupo = r.crewName.ifBlank { "—" }
            sb.appendLine(
                "<Row>${cell(date)}${cell(r.workerName)}${cell(r.budgetTitle)}${cell(grupo)}" +
                    "${cell(entrada)}${cell(salida)}${cellNumber(hours)}" +
                    "${cell(estado)}${cell(if (r.reviewed) "Sí" else "No")}${cell(if (r.manualEntry) "Sí" else "No")}</Row>",
            )
        }
        sb.appendLine("</Table></Worksheet></Workbook>")
        return sb.toString()
    }

    /**
     * Every text value passes through esc, so a name containing < or & still yields well-formed
     * XML.
     */
    private fun cell(text: String): String =
        "<Cell><Data ss:Type=\"String\">${esc(text)}</Data></Cell>"

    /**
     * For example, 2.3456 becomes 234.56, then 234 as a Long, then 2.34; 1.999 becomes 1.99 rather
     * than 2.0.
     */
    private fun cellNumber(n: Double): String {
        // truncated to two decimals; Double.toString is locale-independent
        val v = (n * 100).toLong() / 100.0
        return "<Cell><Data ss:Type=\"Number\">${v}</Data></Cell>"
    }

    /**
     * The ampersand must be replaced first; otherwise the "&" inside "&lt;" and the other entities
     * would be escaped again into "&amp;lt;".
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
