/*
 * Drives the Clientes pane (ClientsPane) with the compose test rule against the data StandInRule
 * prepares. The tests check list order and zone chips, creating and editing a client, postal-code
 * lookup, and the jump to a budget. Each test first calls showPane, which composes the pane with
 * an OpenBudgetFunction built on this class's section and focusBudgetId states, so a test can read
 * where opening a budget sent the shell. The postal server in the companion is started once before
 * all tests and closed after them. The helpers at the end poll the semantics tree for text, with
 * UI_TIMEOUT as the limit.
 */
package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeClientRepository
import com.draleria.shared.within
import com.draleria.stubs.postal.StandInPostalServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Clientes pane on the Firebase stand-in, signed in as the seed's owner, with the postal stand-in. */
class ClientsPaneTest {
    /**
     * With order 0 this rule wraps the compose rule, so its setup runs before any content is
     * composed and its teardown runs after the compose rule's.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val ui = createComposeRule()

    // The shell's states that its OpenBudgetFunction moves.
    private val section = mutableStateOf(OfficeSection.Clients)
    /**
     * Starts null; opening a budget from the pane sets it to that budget's id, which the last test
     * reads.
     */
    private val focusBudgetId = mutableStateOf<String?>(null)

    private fun showPane() {
        // Only focusBudgetId and section are held in fields; the other states are fresh and never
        // checked here.
        val onOpenBudget = OpenBudgetFunction(
            mutableStateOf(null), focusBudgetId, mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(null), mutableStateOf(0), section,
        )
        ui.setContent { MaterialTheme { ClientsPane(onOpenBudget = onOpenBudget) } }
        // Blocks until the seed's clients have loaded, since the pane reads them asynchronously
        // and a click made earlier would find nothing.
        ui.waitForText("Marta Ruiz")
    }

    @Test
    fun seedClientsListInNameOrderByZoneAndTheSelectedOneShowsItsBudgetsAndVisits() {
        showPane()
        // Takes each name's top edge in root coordinates; the list equals its sorted copy only
        // when the three cards are stacked in this alphabetical order.
        val tops = listOf("Comunidad Calle Delicias 14", "Jorge Sánchez", "Marta Ruiz")
            .map { ui.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // Each zone chip reads postal code · city (count), and the all chip counts the three seed
        // clients.
        assertTrue(ui.exists("Todas (3)") && ui.exists("50006 · Zaragoza (1)") && ui.exists("50017 · Zaragoza (1)"))

        // Filtering by this zone leaves one client, so the test waits for another client's card to
        // disappear rather than for a new one to appear.
        ui.onNodeWithText("50300 · Calatayud (1)").performClick()
        ui.waitUntil(UI_TIMEOUT) { !ui.exists("Marta Ruiz") }
        assertTrue(ui.exists("Jorge Sánchez"))
        ui.onNodeWithText("Todas (3)").performClick()

        ui.waitForText("Marta Ruiz")
        ui.onNodeWithText("Marta Ruiz").performClick()
        // Selecting a client opens its detail, whose section headers carry counts: two budgets and
        // one visit for this client.
        ui.waitForText("Presupuestos (2)")
        for (text in listOf("Reforma eléctrica baño", "A-2026-007 · Cocina: circuitos y enchufes", "Visitas (1)", "Programada")) {
            assertTrue(ui.exists(text, substring = true), text)
        }
        // Laura Gil's visit has no clientId, and Jorge's budgets are his.
        assertFalse(ui.exists("Presupuesto de iluminación", substring = true) || ui.exists("Portero automático"))
    }

    @Test
    fun aNewClientIsCreatedABlankNameRefusedAndAnEditKeepsTheId() {
        showPane()
        ui.onNodeWithText("Nuevo cliente").performClick()
        ui.onNodeWithText("Guardar").performClick()
        // Saving with an empty name is refused with this message before anything is written.
        ui.waitForText("Indica el nombre del cliente.")

        ui.field("Nombre").performTextInput("Alba Torres")
        ui.onNodeWithText("Guardar").performClick()
        ui.waitForText("Alba Torres")
        ui.waitForText("Sin presupuestos.") // the new client is selected

        // Cards in name order: Alba, Comunidad, Jorge, Marta.
        ui.onAllNodes(hasContentDescription("Editar cliente"))[2].performClick()
        ui.waitForText("Editar cliente")
        // The form opened with the existing client's values; saving must update that client, not
        // create a fifth.
        ui.field("Notas").performTextInput("Portal trasero")
        ui.onNodeWithText("Guardar").performClick()
        ui.waitForText("Portal trasero")

        // Reads the repository's client list, taking a version in which the edited notes are
        // present.
        val clients = runBlocking { OfficeClientRepository().observeClients().within { list -> list.any { it.notes == "Portal trasero" } } }
        assertEquals(listOf("Alba Torres", "Comunidad Calle Delicias 14", "Jorge Sánchez", "Marta Ruiz"), clients.map { it.name })
        // The edit kept the seed's document id, so the client was updated in place.
        assertEquals("c-jorge", clients.single { it.notes == "Portal trasero" }.id)
    }

    @Test
    fun aKnownPostalCodeFillsTheCityAnUnknownOrFourDigitCodeShowsItsMessage() {
        showPane()
        ui.onNodeWithText("Nuevo cliente").performClick()
        ui.field("Código postal").performTextInput("22001")
        // Polls for one text field that carries both its label and the looked-up city, because the
        // lookup answers asynchronously.
        ui.waitUntil(UI_TIMEOUT) { ui.onAllNodes(hasSetTextAction() and hasText("Población") and hasText("Huesca")).fetchSemanticsNodes().isNotEmpty() }

        ui.field("Código postal").performTextReplacement("22009")
        ui.waitForText("No se encontró población para el CP 22009.")
        // Four digits fail the length check with a message different from the one for an unknown
        // code.
        ui.field("Código postal").performTextReplacement("2200")
        ui.waitForText("El código postal debe tener 5 dígitos.")
    }

    @Test
    fun aBudgetOfTheClientOpensInPresupuestos() {
        showPane()
        ui.onNodeWithText("Jorge Sánchez").performClick()
        ui.waitForText("Portero automático", substring = true)
        ui.onNodeWithText("Portero automático", substring = true).performClick()
        // Lets the click's state writes settle before the shell states are read.
        ui.waitForIdle()
        assertEquals(OfficeSection.Budgets, section.value)
        // Opening a budget both moves the shell to Budgets and focuses that budget's id.
        assertEquals("b-draft-portal", focusBudgetId.value)
    }

    /**
     * True when at least one node has the text, either exactly or, with substring, as part of it.
     */
    private fun ComposeContentTestRule.exists(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails with a timeout if the text has not appeared within UI_TIMEOUT milliseconds.
     */
    private fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(UI_TIMEOUT) { exists(text, substring) }

    /**
     * Matches the editable node whose semantics include the label, which is how a labelled text
     * field appears in the tree.
     */
    private fun ComposeContentTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    companion object {
        // Ten seconds, in milliseconds, for every wait in this class.
        private const val UI_TIMEOUT = 10_000L
        private lateinit var postal: StandInPostalServer

        @JvmStatic @BeforeClass
        fun startPostalStandIn() {
            // Started once for the whole class, before any rule runs, so every test's postal
            // lookups reach the same server.
            postal = StandInPostalServer.start()
            postal.useForLookup()
        }

        @JvmStatic @AfterClass
        fun stopPostalStandIn() {
            postal.close()
            // Clears the two base-URL system properties after closing, so they do not carry into
            // other test classes run in the same JVM.
            System.clearProperty("oficina.zippopotamBaseUrl")
            System.clearProperty("oficina.nominatimBaseUrl")
        }
    }
}
