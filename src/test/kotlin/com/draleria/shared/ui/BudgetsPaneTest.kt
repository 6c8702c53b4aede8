package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.dashboardPipelineCounts
import com.draleria.shared.data.friendlyWorkOrderFileName
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.DEFAULT_WORKING_WEEKDAYS
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.YearMonth
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BudgetsPaneTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val ui = createComposeRule()

    private val bano = "Reforma eléctrica baño"
    private val portero = "Portero automático"
    private val cocina = "Cocina: circuitos y enchufes"
    private val cuadro = "Cambio de cuadro eléctrico"
    private val escalera = "Alumbrado de escalera con detectores"
    private val garaje = "Tomas de carga en garaje"

    // The shell's navigation states, as OfficeShell holds them.
    private val filter = mutableStateOf<String?>(null)
    /**
     * These states are handed to OpenBudgetsFunction and OpenBudgetFunction, which change them the
     * way the shell's navigation does. The pane itself reads only filter, focus, payments, billing
     * and tick.
     */
    private val focus = mutableStateOf<String?>(null)
    private val payments = mutableStateOf(false)
    private val billing = mutableStateOf(false)
    private val finishedCategory = mutableStateOf<String?>(null)
    private val tick = mutableStateOf(0)
    private val section = mutableStateOf(OfficeSection.Home)

    // As in the shell, the pane is composed only while its section is shown.
    private fun showPane() {
        section.value = OfficeSection.Budgets
        ui.setContent {
            MaterialTheme {
                // Setting section to Home disposes the pane, and switching back composes it again,
                // which the navigation case relies on.
                if (section.value == OfficeSection.Budgets) BudgetsPane(filter.value, focus.value, payments.value, billing.value, tick.value)
            }
        }
    }

    private fun exists(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 s until some node shows the text; a timeout fails the test.
     */
    private fun waitFor(text: String) = ui.waitUntil(10_000) { exists(text) }

    /** The first node showing [text] (a list row comes before the editor), or the [last] (a menu's). */
    private fun press(text: String, scroll: Boolean = false, last: Boolean = false) {
        waitFor(text)
        val nodes = ui.onAllNodesWithText(text)
        // With last set, the index is size − 1, which picks for example the copy of a client name
        // in an open menu rather than the one in the form.
        val node = nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0]
        if (scroll) node.performScrollTo()
        node.performClick()
    }

    /**
     * Matches an editable node that also holds the label text, and scrolls it into view before
     * use.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label)).apply { performScrollTo() }
    private fun budgets(): List<Budget> = runBlocking { OfficeBudgetRepository().getBudgetsOnce().getOrThrow() }
    private fun budget(id: String) = budgets().first { it.id == id }
    /**
     * A document path under the seeded owner's user document, such as budgets/b-sent-escalera.
     */
    private fun doc(path: String) = Firebase.firestore.collection("users").document("${SeedAccounts.OWNER_UID}/$path")

    @Test
    fun listIsNewestFirstTheFilterNarrowsItAndInicioNavigationLandsFiltered() {
        showPane()
        waitFor(garaje)
        // Reads each title's top edge in the root; if the sorted tops equal the list, the six rows
        // appear in this order.
        val tops = listOf(bano, portero, cocina, cuadro, escalera, garaje).map { ui.onAllNodesWithText(it)[0].fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)

        press("Por enviar (2)")
        // Waiting for cocina to vanish shows that the filter has applied before the remaining rows
        // are checked.
        ui.waitUntil(10_000) { !exists(cocina) }
        assertTrue(exists(bano) && exists(portero) && !exists(escalera))

        // Inicio's pipeline counts call the shell's openBudgets(status) and openBudget(id).
        val counts = dashboardPipelineCounts(budgets())
        section.value = OfficeSection.Home
        // Idling after the switch lets the pane leave composition, so the navigation call below
        // composes it afresh.
        ui.waitForIdle()
        OpenBudgetsFunction(filter, focus, payments, billing, finishedCategory, tick, section)(BudgetStatus.COMPLETED_WORK)
        waitFor("Terminados (${counts.getValue(BudgetStatus.COMPLETED_WORK)})")
        ui.waitUntil(10_000) { exists(cuadro) && exists(garaje) && !exists(bano) }
        assertFalse(exists(cocina))
        section.value = OfficeSection.Home
        ui.waitForIdle()
        OpenBudgetFunction(filter, focus, payments, billing, finishedCategory, tick, section)("b-sent-escalera")
        // Escalera shows twice, once as its row and once in its open editor. Bano, a draft, is
        // back, so opening one budget also cleared the Terminados filter.
        ui.waitUntil(10_000) { exists(bano) && ui.onAllNodesWithText(escalera).fetchSemanticsNodes().size == 2 }
        assertEquals(OfficeSection.Budgets, section.value)
    }

    @Test
    fun newBudgetWithLabourMaterialAndCatalogueLinesSavesAsADraftWithItsTotals() {
        showPane()
        press("Nuevo presupuesto")
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction() and hasText("Precio/hora (€)") and hasText("32")).fetchSemanticsNodes().isNotEmpty() }
        // Saving an incomplete form reports the missing client first, then the title, then the
        // lines.
        press("Guardar borrador", scroll = true)
        waitFor("Selecciona un cliente.")
        press("Elegir cliente", scroll = true)
        press("Marta Ruiz", last = true)
        press("Guardar borrador", scroll = true)
        waitFor("Pon un título al presupuesto.")
        field("Título").performTextReplacement("Garaje: tomas")
        press("Guardar borrador", scroll = true)
        waitFor("Añade al menos mano de obra o material.")

        field("Descripción de la mano de obra").performTextReplacement("Tendido de línea")
        field("Horas").performTextReplacement("3")
        press("Añadir mano de obra", scroll = true)
        // Switches the next labour line to a per-unit price: quantity 4 at 18 €.
        press("Por unidad", scroll = true)
        field("Descripción de la mano de obra").performTextReplacement("Punto de luz")
        field("Cantidad").performTextReplacement("4")
        field("Precio por unidad (€)").performTextReplacement("18")
        press("Añadir mano de obra", scroll = true)
        field("Descripción del material").performTextReplacement("Caja estanca")
        field("Cantidad de material").performTextReplacement("2")
        field("Precio unitario (€)").performTextReplacement("7,5")
        press("Añadir material", scroll = true)
        press("Añadir del catálogo", scroll = true)
        press("Cable 2,5 mm² (m)")
        ui.onNode(hasSetTextAction() and hasText("Cantidad del catálogo")).performTextReplacement("10")
        press("Añadir")
        // 3 h × 32 + 4 × 18 = 168, VAT 35,28; materials 2 × 7,5 + 10 × 0,9 = 24.
        waitFor("Total: 227,28 €")
        press("Guardar borrador", scroll = true)
        // The button becomes Guardar cambios once the draft is stored.
        waitFor("Guardar cambios")

        val saved = budgets().first { it.title == "Garaje: tomas" }
        assertEquals(BudgetStatus.DRAFT, saved.status)
        assertEquals("c-marta", saved.clientId)
        assertEquals(227.28, saved.totalAmount, 0.001)
        // The per-unit labour line is stored with 0 hours.
        assertEquals(listOf(3.0, 0.0), saved.laborLines.map { it.hours })
        // The catalogue line's description gets its unit appended, so the cable's description ends
        // in "(m) (m)".
        assertEquals(listOf("Caja estanca", "Cable 2,5 mm² (m) (m)"), saved.materialLines.map { it.description })
    }

    @Test
    fun aDraftIsEditedAndSavedAndAnAcceptedBudgetIsReadOnly() {
        showPane()
        press(portero)
        field("Título").performTextReplacement("Portero automático y timbre")
        press("Guardar cambios", scroll = true)
        waitFor("Guardado.")
        assertEquals("Portero automático y timbre", budget("b-draft-portal").title)

        press(cocina)
        // Cocina is accepted, so the editor shows the read-only notice and no save button.
        waitFor("Solo lectura: en PC solo se editan borradores o enviados pendientes de respuesta.")
        assertFalse(exists("Guardar cambios"))
    }

    @Test
    fun thePortalLinkIsCreatedAndCopiedMarkingTheDraftSentAndThenRevoked() {
        // Free three of the plan's sent slots, so the draft may be sent.
        runBlocking {
            doc("budgets/b-sent-escalera").delete()
            doc("budgets/b-invoiced-garaje").delete()
            doc("budgets/b-accepted-nave").delete()
            // The lifetime sent counter is reset as well, because a stored counter above the live
            // count also blocks sending.
            Firebase.firestore.collection("users").document(SeedAccounts.OWNER_UID).update(mapOf("sentBudgetsCount" to 0))
        }
        showPane()
        press(portero)
        press("Crear y copiar enlace", scroll = true)
        // Either the copied message or the created-link text counts as done.
        ui.waitUntil(10_000) { exists("Enlace copiado al portapapeles.") || ui.onAllNodesWithText("Enlace creado: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Creating the link marks the draft SENT and turns its portal link on.
        budget("b-draft-portal").let { assertTrue(it.status == BudgetStatus.SENT && it.clientPortalLinkActive) }

        press("Revocar enlace", scroll = true)
        press("Revocar")
        waitFor("Enlace revocado.")
        assertFalse(budget("b-draft-portal").clientPortalLinkActive)
    }

    @Test
    fun theSignedBudgetFetchesItsWorkOrderPdfAndABudgetWithoutOneShowsItsMessage() {
        showPane()
        press(cocina)
        press("Mostrar en carpeta", scroll = true)
        // Either message ends the wait; the assertion below checks the file itself.
        ui.waitUntil(10_000) { exists("PDF en carpeta de órdenes firmadas.") || exists("No se pudo mostrar el archivo.") }
        val local = File(standIn.dir.resolve("files/ordenes").toFile(), friendlyWorkOrderFileName(cocina, "b-accepted-cocina"))
        assertTrue(local.isFile && local.length() > 0)

        press(cuadro)
        press("Abrir orden firmada", scroll = true)
        waitFor("No hay PDF de orden firmada para este presupuesto.")
    }

    @Test
    fun anAcceptedBudgetGetsAStartDateOverlappingAnotherJobAndJoinsTheCalendar() {
        val month = YearMonth.current()
        // A working day whose number no field of the editor shows (rate 32, VAT 21, 3 days).
        val day = (10..28).map { CivilDate(month.year, month.month, it) }
            .first { it.day != 21 && WorkSchedule.isWorkingDay(it, DEFAULT_WORKING_WEEKDAYS) }
        runBlocking {
            // Clearing the other two start dates and making escalera an accepted job on that day
            // leaves escalera as the one job the new date overlaps.
            doc("budgets/b-accepted-cocina").update(mapOf("startDateMillis" to null))
            doc("budgets/b-accepted-nave").update(mapOf("startDateMillis" to null))
            doc("budgets/b-sent-escalera").update(mapOf("status" to "accepted", "startDateMillis" to day.toEpochMillis()))
        }
        showPane()
        press(cocina)
        waitFor("Sin fecha de inicio · Sin repetir")
        press("Asignar fecha", scroll = true)
        press(day.day.toString())
        waitFor("Solapa con: $escalera")
        press("Guardar aunque solape")
        waitFor("Fecha asignada.")

        assertEquals(day.toEpochMillis(), budget("b-accepted-cocina").startDateMillis)
        // The stored start produces a scheduled job that begins on the chosen day.
        val job = WorkSchedule.scheduledJobs(budgets(), DEFAULT_WORKING_WEEKDAYS).first { it.budgetId == "b-accepted-cocina" }
        assertEquals(day, job.start)
    }
}
