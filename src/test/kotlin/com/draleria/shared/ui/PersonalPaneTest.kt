/*
 * Drives the staff pane end to end through the Compose test rule: the owner signs in through the
 * login screen, and each change is checked on screen and then in the repository the pane writes
 * to. StandInRule is ordered before the compose rule. The private helpers read the repository by
 * blocking on within() over each observe flow, and they run only after a waitForText has confirmed
 * the change on screen. The last group of tests calls the pane's helpers directly, with no UI: the
 * log collector and catch handler, session and incident building, and the session action guards.
 */
package com.draleria.shared.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.model.OfficeOnSitePresence
import com.draleria.shared.model.OfficeOnSiteWorkLog
import com.draleria.shared.schedule.YearMonth
import com.draleria.shared.schedule.platformParseLocalDateTime
import com.draleria.shared.within
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PersonalPaneTest {
    /**
     * With signInAsOwner false, openPersonal has to sign in through the login screen itself.
     */
    @get:Rule(order = 0) val standIn = StandInRule(signInAsOwner = false)
    @get:Rule(order = 1) val ui = createComposeRule()

    private val repo = OfficeStaffRepository()
    /**
     * Each read blocks until within() yields a value from the observe flow, so an assertion sees
     * the stored state after the UI action.
     */
    private fun workers() = runBlocking { repo.observeWorkers().within() }
    private fun crews() = runBlocking { repo.observeCrews().within() }
    private fun logs() = runBlocking { repo.observeWorkLogs().within() }
    private fun presence() = runBlocking { repo.observeActivePresence().within() }

    /**
     * The "Trabajadores" wait proves the pane has loaded before any tab is clicked. The tab label
     * is clicked only when one is given.
     */
    private fun openPersonal(tab: String? = null) {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        ui.openSection("Personal")
        ui.waitForText("Trabajadores")
        tab?.let { ui.onNodeWithText(it).performClick() }
    }

    /** Fichajes tab on the seed's month (December 2026), whatever today's month is. */
    private fun openSeedMonth() {
        openPersonal("Fichajes")
        val now = YearMonth.current()
        // The click count is the month index (year × 12 + month) of today minus the seed month's
        // index. If today is three months after the seed month, "Mes anterior" is pressed three
        // times. If today is before the seed month, the count is negative and repeat does nothing.
        repeat(now.year * 12 + now.month - (2026 * 12 + 12)) { ui.onNodeWithContentDescription("Mes anterior").performClick() }
        ui.waitForText("Diciembre 2026")
    }

    /**
     * The index selects among every node with that exact text, in semantics order. pick opens a
     * filter pill, waits for its option to render, then clicks the first node with the option's
     * text.
     */
    private fun click(text: String, index: Int = 0) = ui.onAllNodesWithText(text)[index].performClick()
    private fun pick(pill: String, option: String) { click(pill); ui.waitForText(option); click(option) }

    @Test
    fun workersListedOneCreatedAndOneMadeInactive() {
        openPersonal()
        ui.waitForText("Pedro Lahoz")
        assertTrue(ui.exists("Ana García") && ui.exists("Luis Pérez"))

        click("Nuevo trabajador")
        ui.onNodeWithText("Nombre").performTextInput("Marta Gil")
        ui.onNodeWithText("Teléfono").performTextInput("600111222")
        click("Guardar")
        ui.waitForText("Marta Gil")

        // Sorted by name: Ana, Luis, Marta, Pedro.
        click("Editar", 3)
        ui.waitForText("Editar trabajador")
        // onNode requires exactly one match, so the edit dialog must have a single toggleable: the
        // active switch flipped here.
        ui.onNode(isToggleable()).performClick()
        click("Guardar")
        ui.waitForText("Inactivo")
        // Four workers minus the one just deactivated leave three "Activo" labels. The match is
        // exact, so "Inactivo" is not counted.
        assertEquals(3, ui.onAllNodesWithText("Activo").fetchSemanticsNodes().size)

        val ws = workers()
        assertFalse(ws.first { it.name == "Pedro Lahoz" }.active)
        assertEquals("600111222", ws.first { it.name == "Marta Gil" }.phone)
        assertTrue(ws.first { it.name == "Marta Gil" }.active)
    }

    @Test
    fun crewCreatedWithTwoMembersAndObraEditedAndDeleted() {
        openPersonal("Grupos")
        ui.waitForText("Equipo A")
        click("Nuevo grupo")
        ui.onNodeWithText("Nombre del grupo").performTextInput("Equipo B")
        click("Ana García")
        click("Luis Pérez")
        // A pill's label carries its current value, so the default-obra pill is found by "Sin
        // obra" before an obra is chosen.
        pick("Obra por defecto: Sin obra", "Cocina: circuitos y enchufes")
        click("Guardar")
        ui.waitForText("Equipo B")
        val created = crews().first { it.name == "Equipo B" }
        assertEquals(setOf("wk-ana", "wk-luis"), created.workerIds.toSet())
        assertEquals("b-accepted-cocina", created.defaultBudgetId)
        assertTrue(ui.exists("Ana García, Luis Pérez"))

        // The repository's crew order is used as the position of this crew's Editar and Borrar
        // buttons on screen.
        val index = crews().indexOfFirst { it.name == "Equipo B" }
        click("Editar", index)
        ui.onNodeWithText("Nombre del grupo").performTextReplacement("Equipo B2")
        // Clicking a third worker in the edit dialog adds them to the two already chosen, which
        // the size check of 3 confirms.
        click("Pedro Lahoz")
        click("Guardar")
        ui.waitForText("Equipo B2")
        assertEquals(3, crews().first { it.name == "Equipo B2" }.workerIds.size)

        ui.onAllNodesWithContentDescription("Borrar")[index].performClick()
        ui.waitForText("Borrar grupo")
        click("Sí, borrar")
        // Here the wait is for a text to disappear, so waitUntil is used instead of waitForText.
        ui.waitUntil(UI_TIMEOUT) { !ui.exists("Equipo B2") }
        assertEquals(listOf("Equipo A"), crews().map { it.name })
    }

    @Test
    fun monthListedFilteredByWorkerAndObraAndMonthsMove() {
        openSeedMonth()
        // The header's count is the number of listed sessions. The next filters narrow it from 3
        // to 1, then to 2.
        ui.waitForText("Fichajes de Diciembre 2026 (3)")
        assertTrue(ui.exists("Pedro Lahoz · Cambio de cuadro eléctrico"))
        assertTrue(ui.exists("Luis Pérez · Cocina: circuitos y enchufes"))

        pick("Operario: Todos", "Pedro Lahoz")
        ui.waitForText("Fichajes de Diciembre 2026 (1)")
        assertFalse(ui.exists("Luis Pérez · Cambio de cuadro eléctrico"))
        pick("Operario: Pedro Lahoz", "Todos")
        pick("Obra: Todas", "Cambio de cuadro eléctrico")
        ui.waitForText("Fichajes de Diciembre 2026 (2)")
        assertFalse(ui.exists("Luis Pérez · Cocina: circuitos y enchufes"))

        ui.onNodeWithContentDescription("Mes anterior").performClick()
        ui.waitForText("Fichajes de Noviembre 2026 (0)")
        ui.onNodeWithContentDescription("Mes siguiente").performClick()
        // The count returns to 2 rather than 3, so the obra filter survives a move between months.
        ui.waitForText("Fichajes de Diciembre 2026 (2)")
    }

    @Test
    fun closedFichajeEditedReviewedUnreviewedDeletedLiveForceClosedManualAdded() {
        openSeedMonth()
        // Filtered to one worker, each action's button is the only one of its kind.
        pick("Operario: Todos", "Luis Pérez")
        // The stored end is captured first, so the failed save below can be shown to have changed
        // nothing.
        val log1 = logs().first { it.id == "log-1" }
        click("Editar")
        ui.waitForText("Editar fichaje de Luis Pérez")
        // An exit date before the entry date fails validation. The dialog stays open and the
        // stored log keeps its end.
        ui.onNodeWithText("Fecha salida").performTextReplacement("2026-11-30")
        click("Guardar")
        ui.waitForText("La salida debe ser posterior a la entrada.")
        assertEquals(log1.endedAtMillis, logs().first { it.id == "log-1" }.endedAtMillis)
        // The entry date is read from the field's EditableText, so the test does not depend on the
        // seed's exact day.
        val day = ui.onNodeWithText("Fecha entrada").fetchSemanticsNode().config
            .let { it[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text }
        ui.onNodeWithText("Fecha salida").performTextReplacement(day)
        ui.onNodeWithText("Hora salida").performTextReplacement("23:59")
        click("Guardar")
        ui.waitForText("Fichaje actualizado")
        val edited = logs().first { it.id == "log-1" }
        // A same-day exit at 23:59 is saved, and the stored duration is recomputed as end minus
        // start.
        assertEquals(platformParseLocalDateTime(day, "23:59"), edited.endedAtMillis)
        assertEquals(edited.endedAtMillis - edited.startedAtMillis, edited.durationMillis)

        pick("Operario: Luis Pérez", "Pedro Lahoz")
        click("Marcar revisado")
        ui.waitForText("Revisado")
        assertTrue(logs().first { it.id == "log-2" }.reviewed)
        click("Quitar revisión")
        ui.waitForText("Revisión quitada")
        assertFalse(logs().first { it.id == "log-2" }.reviewed)

        // Only one worker's sessions are listed, so "Borrar" is that session's button. "Sí,
        // borrar" confirms it.
        click("Borrar")
        click("Sí, borrar")
        ui.waitForText("Fichaje borrado")
        assertTrue(logs().none { it.id == "log-2" })
        pick("Operario: Pedro Lahoz", "Todos")

        // "Cerrar" is on the live session and "Cerrar fichaje" confirms. The presence is removed
        // and a closed log for the same worker and budget is written.
        click("Cerrar")
        click("Cerrar fichaje")
        ui.waitForText("Fichaje cerrado")
        assertTrue(presence().isEmpty())
        assertTrue(logs().any { it.workerId == "wk-luis" && it.budgetId == "b-accepted-cocina" })
        // The log made by force-closing carries a note saying who closed it.
        ui.waitForText("Cierre forzado por el jefe (PC)")

        click("Fichaje manual")
        pick("Trabajador: Elige", "Pedro Lahoz")
        pick("Obra: Elige", "Tomas de carga en garaje")
        ui.onNodeWithText("Fecha entrada").performTextReplacement("2026-12-10")
        ui.onNodeWithText("Fecha salida").performTextReplacement("2026-12-10")
        click("Guardar")
        ui.waitForText("Fichaje manual creado")
        ui.waitForText("Pedro Lahoz · Tomas de carga en garaje")
        val manual = logs().first { it.budgetId == "b-invoiced-garaje" }
        // Only the two dates are typed, so the eight hours come from the dialog's default entry
        // and exit times. The log is flagged as a manual entry.
        assertEquals(8 * 3_600_000L, manual.durationMillis)
        assertTrue(manual.manualEntry)
    }

    @Test
    fun openSessionOverTheLimitIsAnIncidentAndPlanShowsWhoIsMissing() {
        openSeedMonth()
        // The open session is shown as an incident once it passes 12 hours. The plan summary lists
        // who was expected, who clocked in and who is missing.
        ui.waitForText("Luis Pérez lleva más de 12 h fichado")
        assertTrue(ui.exists("Previstos: Luis Pérez, Pedro Lahoz"))
        assertTrue(ui.exists("Fichados: Luis Pérez"))
        assertTrue(ui.exists("Faltan: Pedro Lahoz"))
    }

    @Test
    fun monthExportWritesTheListedRows() {
        openSeedMonth()
        pick("Operario: Todos", "Luis Pérez")
        // One worker has two sessions: a closed log and the live one.
        ui.waitForText("Fichajes de Diciembre 2026 (2)")
        click("Exportar Excel")
        ui.waitForText("Excel guardado en Descargas")
        val xml = standIn.dir.resolve("downloads/fichajes_2026_12.xls").toFile().readText()
        // The export states the active filters above the table.
        assertTrue("Operario: Luis Pérez · Obra: Todas" in xml)
        // Period row, empty row, headers, then one row per listed session, newest first.
        val rows = Regex("<Row>(.*?)</Row>").findAll(xml).map { it.groupValues[1] }.toList().drop(2)
        // After dropping the period row and the empty row, the header row plus two sessions make 3
        // rows. rows[1] is the newer, live session and rows[2] is the closed one.
        assertEquals(3, rows.size)
        assertTrue("Cocina: circuitos y enchufes" in rows[1] && "En curso" in rows[1])
        assertTrue("Cambio de cuadro eléctrico" in rows[2] && "Cerrado" in rows[2])
        assertTrue(rows.drop(1).all { "Luis Pérez" in it })
    }

    // ---- rules the jobs rest on

    /** A failing log load shows its error, though the empty list it emits clears errors. */
    @Test
    fun logsLoadErrorStaysShown() = runBlocking {
        // logs starts non-empty, so the test can see it cleared. loading starts true, so the test
        // can see it reset.
        val logs = androidx.compose.runtime.mutableStateOf(listOf(OfficeOnSiteWorkLog(id = "x")))
        val loading = androidx.compose.runtime.mutableStateOf(true)
        val error = androidx.compose.runtime.mutableStateOf<String?>(null)
        // The flow throws as soon as it is collected, so the error reaches
        // personalFichajesLogsCatch before the collector gets any list. The asserts then require
        // the error message to survive whatever the catch path passes on.
        flow<List<OfficeOnSiteWorkLog>> { throw IllegalStateException("sin red") }
            .catch { personalFichajesLogsCatch(it, error, loading) }
            .collect(PersonalFichajesLogsCollector(logs, loading, error))
        assertEquals("sin red", error.value)
        assertFalse(loading.value)
        assertTrue(logs.value.isEmpty())
    }

    @Test
    fun sessionsKeepTheMonthsClosedLogsAndEveryLivePresenceFilteredNewestFirst() {
        // platformParseLocalDateTime returns a nullable value, and !! makes these fixed times
        // non-null.
        val dec = platformParseLocalDateTime("2026-12-01", "8:00")!!
        val nov = platformParseLocalDateTime("2026-11-30", "8:00")!!
        // Fixtures: "a" is closed in the month, "b" is a log with no end in the month, and "old"
        // starts in the previous month.
        val logs = listOf(
            OfficeOnSiteWorkLog(id = "a", workerId = "w1", budgetId = "b1", startedAtMillis = dec, endedAtMillis = dec + 1000, durationMillis = 1000),
            OfficeOnSiteWorkLog(id = "b", workerId = "w2", budgetId = "b1", startedAtMillis = dec + 5000),
            OfficeOnSiteWorkLog(id = "old", workerId = "w1", budgetId = "b1", startedAtMillis = nov),
        )
        val live = listOf(
            OfficeOnSitePresence(authUid = "u1", workerId = "w1", budgetId = "b2", startedAtMillis = dec + 9000),
            OfficeOnSitePresence(authUid = "u2", workerId = "w2", budgetId = "", startedAtMillis = dec),
        )
        // Sorted newest first by start: live:u1 at +9000, b at +5000, a at +0. u2, whose budgetId
        // is empty, is not listed. The live session's duration is now minus start: 10 000 − 9 000
        // = 1000 ms.
        val all = buildDeskTimeSessions(logs, live, YearMonth(2026, 12), null, null, nowMillis = dec + 10_000)
        assertEquals(listOf("live:u1", "b", "a"), all.map { it.id })
        assertTrue(all[0].open && all[0].endedAtMillis == null && all[0].durationMillis == 1000L && all[0].presenceAuthUid == "u1")
        // Filtering by w1 and b1 leaves only "a": u1 is on b2, and "old" falls outside the month.
        assertEquals(listOf("a"), buildDeskTimeSessions(logs, live, YearMonth(2026, 12), "w1", "b1").map { it.id })
        // For the previous month, w1's live presence is still listed next to "old", so live
        // presences are kept whatever the month.
        assertEquals(listOf("live:u1", "old"), buildDeskTimeSessions(logs, live, YearMonth(2026, 11), "w1", null).map { it.id })
    }

    @Test
    fun incidentsOnlyPastTwelveHoursOpenOrFourteenClosed() {
        val h = 3_600_000L
        val now = 100 * h
        // Open sessions get a null end and a duration of 0, so any incident on them must come from
        // now minus start, not from the stored duration.
        fun s(id: String, open: Boolean, start: Long, duration: Long) =
            DeskTimeSession(id, "w", "Luis", "b", "Obra", "", start, if (open) null else start + duration, duration, open)
        val incidents = buildDeskTimeIncidents(
            listOf(s("o12", true, now - 12 * h, 0), s("o13", true, now - 13 * h, 0), s("c14", false, 0, 14 * h), s("c15", false, 0, 15 * h)),
            nowMillis = now,
        )
        // An open session of exactly 12 h and a closed one of exactly 14 h are not incidents. 13 h
        // open and 15 h closed are, so both limits are strictly greater-than.
        assertEquals(listOf("o13", "c15"), incidents.map { it.sessionId })
    }

    /** Edit, delete and review act on closed sessions only; force-close on a live one only. */
    @Test
    fun sessionActionsActOnlyOnTheirKindOfSession() {
        val closed = DeskTimeSession("log", "w", "Luis", "b", "Obra", "", 1, 2, 1, open = false)
        val open = closed.copy(id = "live:u", open = true, endedAtMillis = null, presenceAuthUid = "u")
        val edit = androidx.compose.runtime.mutableStateOf<DeskTimeSession?>(null)
        val delete = androidx.compose.runtime.mutableStateOf<DeskTimeSession?>(null)
        // The force-close guard resolves its target from this live list by authUid "u", which the
        // assert on force.value then checks.
        val live = androidx.compose.runtime.mutableStateOf(listOf(OfficeOnSitePresence(authUid = "u", budgetId = "b", startedAtMillis = 1)))
        val force = androidx.compose.runtime.mutableStateOf<OfficeOnSitePresence?>(null)
        // Each guard is given the wrong kind of session, so none of the three states may be set.
        EditClosedSession(open, edit)(); DeleteClosedSession(open, delete)(); ForceCloseLivePresence(closed, live, force)()
        assertNull(edit.value); assertNull(delete.value); assertNull(force.value)
        EditClosedSession(closed, edit)(); DeleteClosedSession(closed, delete)(); ForceCloseLivePresence(open, live, force)()
        assertEquals(closed, edit.value); assertEquals(closed, delete.value); assertEquals("u", force.value?.authUid)
    }
}
