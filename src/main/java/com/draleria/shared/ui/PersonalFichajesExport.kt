/*
 * Builds a monthly time-clock spreadsheet and saves it through the platform export, then reports
 * the outcome as an info message. Closed sessions become work logs. Active presences are filtered
 * by the same worker and budget selections. Both sets are merged into rows and rendered to
 * spreadsheet XML with a month label and a filter caption. All state values are read when the
 * export is invoked, so it uses the current selections and month.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSiteWorkLog
import com.draleria.shared.model.OfficeOnSitePresence
import com.draleria.shared.model.OfficeWorker
import com.draleria.shared.platform.saveAndOpenOfficeExport
import com.draleria.shared.schedule.YearMonth
import com.draleria.shared.util.OfficeTimeClockExcel

internal class PersonalFichajesExport(
    private val sessions: List<DeskTimeSession>,
    private val selectedWorkerIdState: MutableState<String?>,
    private val workersState: MutableState<List<OfficeWorker>>,
    private val selectedBudgetIdState: MutableState<String?>,
    private val obraOptions: List<Pair<String, String>>,
    private val liveState: MutableState<List<OfficeOnSitePresence>>,
    private val yearMonthState: MutableState<YearMonth>,
    private val infoState: MutableState<String?>
) {
    suspend operator fun invoke() {
        val workerLabel = selectedWorkerIdState.value?.let { wid -> workersState.value.firstOrNull { it.id == wid }?.name } ?: "Todos"
        val obraLabel = selectedBudgetIdState.value?.let { bid -> obraOptions.firstOrNull { it.first == bid }?.second } ?: "Todas"
        val filterLabel = "Operario: $workerLabel · Obra: $obraLabel"
        // Closed sessions are exported as finished logs; open ones are covered by the live presences below.
        val logs = sessions.filter { !it.open }.map { s ->
            OfficeOnSiteWorkLog(
                id = s.id, workerId = s.workerId, workerName = s.workerName,
                budgetId = s.budgetId, budgetTitle = s.budgetTitle,
                crewName = s.crewName, startedAtMillis = s.startedAtMillis,
                endedAtMillis = s.endedAtMillis ?: 0L, durationMillis = s.durationMillis,
                reviewed = s.reviewed, manualEntry = s.manualEntry
            )
        }
        // A null selection disables that filter. For example, worker "w1" with no budget selected
        // keeps every active presence of w1 on any obra.
        val liveRows = liveState.value.filter { p -> p.isActive && (selectedWorkerIdState.value == null || p.workerId == selectedWorkerIdState.value) && (selectedBudgetIdState.value == null || p.budgetId == selectedBudgetIdState.value) }
        val rows = OfficeTimeClockExcel.fromLogs(logs, liveRows)
        val xml = OfficeTimeClockExcel.buildSpreadsheetXml(
            rows,
            yearMonthState.value.label(),
            filterLabel
        )
        val path = saveAndOpenOfficeExport("fichajes_${yearMonthState.value.year}_${yearMonthState.value.month}.xls", xml)
        // A null path from the export counts as a failed save.
        infoState.value = if (path != null) "Excel guardado en Descargas" else "No se pudo guardar el Excel"
    }
}
