/*
 * Tests VisitsPane on its own against the seed agenda, fed by the live budgets stream. It covers
 * ordering and calendar selection, creating and editing visits, cancelling and marking done, and
 * the signed-out error. It also covers the helpers CancelAppointmentAction,
 * markVisitAppointmentDone and lookUpPostalCity. Rows are found by their formatted start time, and
 * results are checked both on screen and in the repository through stored. Clicks wait for idle so
 * that state changes settle before the next lookup.
 */
package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.within
import com.draleria.shared.data.OfficeAuthRepository
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeVisitAppointmentRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.VisitAppointment
import com.draleria.shared.model.VisitAppointmentStatus
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.platformFormatDateTime
import com.draleria.shared.schedule.platformParseLocalDateTime
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Visitas obras on the seed: vis-3 (Jorge, done, October), vis-1 (Marta, 18 Dec), vis-2 (Laura, 23 Dec). */
class VisitsPaneTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val ui = createComposeRule()

    /**
     * Start times in epoch millis of the three seed visits; platformFormatDateTime turns them into
     * the date line that identifies each row.
     */
    private val marta = 1797608800000L
    private val laura = 1798066000000L
    private val jorge = 1791211600000L
    /**
     * Collects what the pane passes to its open-budget callback.
     */
    private val openedBudgets = mutableListOf<String>()

    /** The pane as the shell shows it, with the budgets read as the shell reads them. */
    private fun showVisits() = ui.setContent {
        val budgets = remember { mutableStateOf<List<Budget>>(emptyList()) }
        LaunchedEffect(Unit) {
            // The collected budgets land in the state read below, so the pane recomposes as they
            // arrive. Errors from the stream go to shellBudgetsCatch with the same state.
            OfficeBudgetRepository().observeBudgets().catch { shellBudgetsCatch(this, it, budgets) }.collect(BudgetsCollector(budgets))
        }
        MaterialTheme { VisitsPane(budgets.value) { openedBudgets += it } }
    }

    /**
     * Same as waitForText, with the timeout written out.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The first node showing [text], scrolled into view when it sits in a scrolling column. */
    private fun node(text: String): SemanticsNodeInteraction =
        ui.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }

    /**
     * Waiting for idle lets recomposition and launched work from the click finish before the next
     * lookup.
     */
    private fun click(text: String) {
        node(text).performClick()
        ui.waitForIdle()
    }

    /** The agenda row of the visit starting at [millis] (its date line is unique), in "Todas las visitas". */
    private fun row(millis: Long) = ui.onAllNodes(hasClickAction() and hasText(platformFormatDateTime(millis), substring = true))
        .fetchSemanticsNodes().last()

    /**
     * Takes the last clickable node with the visit's date line. When a calendar day is selected,
     * the same visit also appears in the day list above, and the agenda copy comes last.
     */
    private fun clickRow(millis: Long) {
        ui.onAllNodes(hasClickAction() and hasText(platformFormatDateTime(millis), substring = true)).let {
            it[it.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
        }
        ui.waitForIdle()
    }

    /**
     * Waits for a single clickable node that carries both the visit's date line and the given
     * text, so the status is tied to that row.
     */
    private fun rowShows(millis: Long, text: String) = ui.waitUntil(10_000) {
        ui.onAllNodes(hasClickAction() and hasText(platformFormatDateTime(millis), substring = true) and hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fields sit in a scrolling form, so each one is scrolled into view before input.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /**
     * Blocks on the appointment stream until an emitted list contains id, then returns that visit.
     */
    private fun stored(id: String): VisitAppointment =
        runBlocking { OfficeVisitAppointmentRepository().observeAppointments().within { list -> list.any { it.id == id } } }.first { it.id == id }

    @Test
    fun seedVisitsAreListedByStartMarkedOnTheCalendarAndADayShowsItsVisits() {
        showVisits()
        waitFor("Todas las visitas · 3")
        // Rows' top edges must already be ascending in the order jorge, marta, laura, which is
        // start order.
        val tops = listOf(jorge, marta, laura).map { row(it).boundsInRoot.top }
        assertEquals(tops.sorted(), tops, "listed by start time")

        // Selecting a visit moves the calendar to its month and day.
        clickRow(marta)
        val martaDay = CivilDate.fromEpochMillis(marta)
        val lauraDay = CivilDate.fromEpochMillis(laura)
        waitFor("Días con visita · ${com.draleria.shared.schedule.YearMonth(martaDay.year, martaDay.month).label()}")
        node(WorkSchedule.formatShort(martaDay))
        node(WorkSchedule.formatShort(lauraDay))
        waitFor("Citas del ${WorkSchedule.formatFull(martaDay)} · 1")
        waitFor("Visita · Programada")

        click(WorkSchedule.formatShort(lauraDay))
        waitFor("Citas del ${WorkSchedule.formatFull(lauraDay)} · 1")
        // Laura's date line now appears twice, in the day list and in the agenda, while Marta's
        // appears only in the agenda.
        assertEquals(2, ui.onAllNodes(hasClickAction() and hasText(platformFormatDateTime(laura), substring = true)).fetchSemanticsNodes().size)
        assertEquals(1, ui.onAllNodes(hasClickAction() and hasText(platformFormatDateTime(marta), substring = true)).fetchSemanticsNodes().size)
        click(WorkSchedule.formatShort(lauraDay))
        // The "Citas del" heading vanishes once the same day is clicked again.
        assertTrue(ui.onAllNodesWithText("Citas del", substring = true).fetchSemanticsNodes().isEmpty(), "a second click clears the day")
    }

    @Test
    fun aNewVisitIsSavedAndListedIncompleteOnesAreRefusedAndAnEditKeepsIdAndStatus() {
        showVisits()
        waitFor("Todas las visitas · 3")
        click("Nueva visita")
        // Saving an empty form is refused, and the client check is reported first.
        click("Guardar visita")
        waitFor("Indica el cliente o un nombre para la visita.")

        click("Cliente: sin ficha (nombre libre)")
        waitFor("Comunidad Calle Delicias 14")
        click("Comunidad Calle Delicias 14")
        // Choosing a client fills the phone from that client's record.
        ui.onNode(hasSetTextAction() and hasText("Teléfono") and hasText("976333444")).assertExists()
        click("Guardar visita")
        waitFor("Elige fecha y hora.")

        field("Fecha (aaaa-mm-dd)").performTextInput("2027-01-15")
        // A one-digit hour is accepted; the same strings are parsed below to find the saved start.
        field("Hora (hh:mm)").performTextInput("9:30")
        click("Guardar visita")
        waitFor("Todas las visitas · 4")
        val start = platformParseLocalDateTime("2027-01-15", "9:30")!!
        rowShows(start, "Comunidad Calle Delicias 14")
        waitFor("Visita · Programada")
        // Waits for the store to hold four visits, then picks the new one by its start time.
        val created = runBlocking { OfficeVisitAppointmentRepository().observeAppointments().within { it.size == 4 } }.first { it.startAtMillis == start }
        assertEquals("c-comunidad", created.clientId)
        // Client id and postal code are copied from the chosen client, not typed.
        assertEquals("50017", created.postalCode)

        // An edit of the done visit: the other visits of its new day are shown as reserved, and the
        // save keeps id, status and creation time.
        clickRow(jorge)
        waitFor("Visita · Hecha")
        field("Fecha (aaaa-mm-dd)").performTextReplacement("2027-01-15")
        // Moving the done visit onto the new visit's day lists the visit already booked there. It
        // shows 60 min even though no duration was typed.
        waitFor("Ya reservado ese día:")
        node("09:30 · Comunidad Calle Delicias 14 · 60 min")
        field("Notas").performTextReplacement("Revisar cuadro")
        click("Guardar cambios")
        ui.waitUntil(10_000) { stored("vis-3").notes == "Revisar cuadro" }
        val edited = stored("vis-3")
        assertEquals(VisitAppointmentStatus.DONE, edited.status)
        // The creation time must stay the seed value after the edit.
        assertEquals(1790779600000L, edited.createdAtMillis)
        assertEquals(CivilDate(2027, 1, 15), CivilDate.fromEpochMillis(edited.startAtMillis))
        // An edit replaces the visit in place; the count stays four.
        waitFor("Todas las visitas · 4")
    }

    @Test
    fun aVisitIsCancelledAnotherMarkedDoneAndEachShowsItsStatus() {
        showVisits()
        waitFor("Todas las visitas · 3")
        clickRow(marta)
        click("Cancelar visita")
        rowShows(marta, "Cancelada")
        // Cancelling clears the selection, so the form falls back to its prompt.
        waitFor("Elige una visita de la agenda o crea una nueva.")

        clickRow(laura)
        click("Marcar hecha")
        rowShows(laura, "Hecha")
        waitFor("Visita · Hecha")
        // A done visit no longer offers Marcar hecha.
        assertTrue(ui.onAllNodesWithText("Marcar hecha").fetchSemanticsNodes().isEmpty())
        assertEquals(VisitAppointmentStatus.CANCELLED, stored("vis-1").status)
        assertEquals(VisitAppointmentStatus.DONE, stored("vis-2").status)
    }

    @Test
    fun signedOutTheAgendaShowsTheLoadError() {
        runBlocking { OfficeAuthRepository().logout() }
        // After logout the pane gets no budgets and must surface the load error itself.
        ui.setContent { MaterialTheme { VisitsPane(emptyList()) {} } }
        waitFor("Debes iniciar sesión.")
    }

    @Test
    fun cancelAndDoneReportFailuresAndCancelKeepsAnotherSelection() = runBlocking {
        val repo = OfficeVisitAppointmentRepository()
        val selected = mutableStateOf<String?>("vis-2")
        val error = mutableStateOf<String?>(null)
        // Cancelling a visit other than the selected one leaves the selection and error untouched.
        CancelAppointmentAction(repo, "vis-1", selected, error)(this)
        assertEquals("vis-2", selected.value)
        assertNull(error.value)

        CancelAppointmentAction(repo, "missing", selected, error)(this)
        assertEquals("vis-2", selected.value)
        // A failing update sets the error but still keeps the selection.
        assertTrue(error.value != null, "an update of a missing visit fails")

        val saving = mutableStateOf(false)
        val formError = mutableStateOf<String?>(null)
        val saved = mutableListOf<String>()
        markVisitAppointmentDone(repo, "missing", { saved += it }, saving, formError)
        // On failure the form error is set, the saved callback is not called, and the saving flag
        // is reset to false.
        assertTrue(formError.value != null && saved.isEmpty() && !saving.value)
    }

    @Test
    fun postalLookupReportsAShortCodeAndDropsAStaleAnswer() = runBlocking {
        // A code that is not 5 digits fails before any request. A lookup that succeeds needs the
        // postal-code stand-in server (issue 5) and is left to the merge.
        val postal = mutableStateOf("5000")
        val city = mutableStateOf("Zaragoza")
        val looking = mutableStateOf(true)
        val hint = mutableStateOf<String?>(null)
        lookUpPostalCity("5000", postal, city, looking, hint)
        // The failed lookup ends loading and sets the hint but leaves the city unchanged.
        assertEquals(listOf<Any?>(false, "El código postal debe tener 5 dígitos.", "Zaragoza"), listOf(looking.value, hint.value, city.value))

        looking.value = true
        hint.value = null
        postal.value = "500"
        // The postal state now reads 500 while the lookup is for 5000. The result is treated as
        // stale and discarded: loading stays true and no hint is set.
        lookUpPostalCity("5000", postal, city, looking, hint)
        assertEquals(listOf<Any?>(true, null), listOf(looking.value, hint.value), "an answer for an edited code is dropped")
    }
}
