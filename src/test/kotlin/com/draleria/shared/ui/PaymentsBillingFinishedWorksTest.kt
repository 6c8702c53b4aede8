/*
 * Tests Cobros, Facturar and Obras terminadas in three ways. Some tests run the whole program and
 * sign in through the UI. Others compose BudgetsPane directly with the focus, openPayments,
 * openBilling and tick states, and one runs FinishedWorksLatestTransform without any UI. Results
 * are read back through OfficeFinanceRepository and OfficeBudgetRepository, mostly for the seed's
 * finished budget held in cuadro. press waits for a text, scrolls it into view when it can and
 * clicks it, while waitForAny returns whichever outcome message appears, so clipboard checks run
 * only after a reported success.
 */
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
import com.draleria.shared.data.OfficeAccess
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeClientRepository
import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.data.OfficeSession
import com.draleria.shared.data.buildBillingCopyText
import com.draleria.shared.data.buildBillingExportCsv
import com.draleria.shared.model.BudgetPaymentType
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.within
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Cobros, Facturar and Obras terminadas on the seed, opened as a person opens them. */
class PaymentsBillingFinishedWorksTest {
    @get:Rule(order = 0) val standIn = StandInRule(signInAsOwner = false)
    @get:Rule(order = 1) val ui = createComposeRule()

    private val cuadro = "b-finished-cuadro"
    private val finance = OfficeFinanceRepository()
    /**
     * A getter: every read blocks and fetches the finished budget's payments afresh, so each use
     * sees the latest writes.
     */
    private val payments get() = runBlocking { finance.observePayments(cuadro).within() }
    /**
     * Reads all budgets once and picks the one with this id; throws if the read failed or no
     * budget has the id.
     */
    private fun budget(id: String) = runBlocking { OfficeBudgetRepository().getBudgetsOnce().getOrThrow().first { it.id == id } }

    private fun press(text: String, index: Int = 0) {
        ui.waitForText(text)
        // Scrolled into view where it sits in a scrolling column.
        ui.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun waitForAny(vararg texts: String): String {
        ui.waitUntil(UI_TIMEOUT) { texts.any { ui.exists(it) } }
        // More than one may be showing; the first in argument order wins.
        return texts.first { ui.exists(it) }
    }

    /** The system clipboard's text when a copy said it succeeded (a headless run cannot copy). */
    private fun clipboard(): String = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String

    private fun startSignedIn() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        // The home dashboard's Obras terminadas text shows that sign-in finished and Inicio
        // loaded.
        ui.waitForText("Obras terminadas")
    }

    /** The budgets pane composed as the shell composes it, with its navigation states. */
    private val focus = mutableStateOf<String?>(null)
    private val openPayments = mutableStateOf(false)
    private val openBilling = mutableStateOf(false)
    private val tick = mutableStateOf(0)
    /**
     * The first argument is null and the others are read from the states at composition, so
     * changing a state recomposes the pane with the new values.
     */
    private fun showBudgets() = ui.setContent {
        MaterialTheme { BudgetsPane(null, focus.value, openPayments.value, openBilling.value, tick.value) }
    }

    @Test
    fun paymentsOfAnAcceptedBudgetShowTheirTotalsRecordDeleteRefuseZeroAndDialOrCopy() {
        startSignedIn()
        // Inicio's pending payment (405,82 + 45 extras − 150 collected) opens its payments.
        press("300,82 €")
        ui.waitForText("Gestión de cobro")
        // The payments pane writes amounts with a dot: 405.82 budgeted + 45 of extras = 450.82 in
        // total, 150 collected and 300.82 pending.
        ui.waitForText("450.82 €")
        listOf("405.82 €", "45 €", "150 €", "300.82 €").forEach { assertTrue(ui.exists(it), it) }

        press("Llamar o copiar teléfono")
        // Which message appears depends on the machine: a dialler opens, the number is copied, or
        // neither succeeds.
        val said = waitForAny("Abriendo marcador…", "Teléfono copiado al portapapeles", "No se pudo abrir ni copiar el teléfono")
        if (said == "Teléfono copiado al portapapeles") assertEquals("611555666", clipboard())

        press("Añadir cobro")
        // The new-payment form is pre-filled with the pending 300.82.
        ui.fieldShowing("Importe", "300.82").assertExists()
        press("Guardar cobro")
        ui.waitForText("Cobro registrado")
        // Collecting the whole pending amount leaves 0 € pending.
        ui.waitForText("0 €")
        // Besides the seed's pay-cuenta, the one new payment is a LIQUIDACION for 300.82.
        val added = payments.single { it.id != "pay-cuenta" }
        assertEquals(BudgetPaymentType.LIQUIDACION to 300.82, added.type to added.amount)

        // Clicks the Borrar button at the same position as the new payment in the repository's
        // list.
        press("Borrar", payments.indexOfFirst { it.id == added.id })
        ui.waitUntil(UI_TIMEOUT) { payments.size == 1 }
        ui.waitForText("300.82 €")

        press("Añadir cobro")
        // A zero amount is refused: nothing is written and the form stays open.
        ui.onNode(hasSetTextAction() and hasText("Importe")).performTextReplacement("0")
        press("Guardar cobro")
        ui.waitForText("Indica un importe válido")
        assertEquals(listOf("pay-cuenta"), payments.map { it.id })
        ui.onNode(hasSetTextAction() and hasText("Importe")).assertExists()
    }

    @Test
    fun aSelectedFinishedBudgetIsMarkedInvoicedAndBackFromItsPayments() {
        standIn.signIn(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        showBudgets()
        // An accepted work offers its payments; billing only once it is finished; a draft neither.
        press("Reforma eléctrica baño")
        ui.waitForText("Guardar cambios")
        assertFalse(ui.exists("Cobros"))
        press("Cocina: circuitos y enchufes")
        ui.waitForText("Cobros")
        assertFalse(ui.exists("Facturar"))
        press("Cambio de cuadro eléctrico")
        ui.waitForText("Facturar")
        press("Cobros")

        // Marking works as a toggle: the button switches to the unmark text and the budget's
        // invoiced flag follows.
        press("Marcar como facturado")
        ui.waitForText("Quitar marca de facturado")
        assertTrue(ui.exists("Marcada como facturada") && budget(cuadro).invoiced)
        press("Quitar marca de facturado")
        ui.waitForText("Facturación desmarcada")
        ui.waitForText("Marcar como facturado")
        assertFalse(budget(cuadro).invoiced)
    }

    @Test
    fun billingBuildsAndCopiesTheTextAndCsvAndMarkingInvoicedMovesTheWork() {
        startSignedIn()
        val b = budget(cuadro)
        // The billing text is built from the budget and its client.
        val client = runBlocking { OfficeClientRepository().observeClients().within() }.first { it.id == b.clientId }
        // Inicio's "Pendientes de facturar" row opens billing.
        press("405,82 €")
        ui.waitForText("Vista previa")
        // The preview shows exactly what buildBillingCopyText produces.
        ui.waitForText(buildBillingCopyText(b, client))

        press("Copiar texto")
        if (waitForAny("Texto copiado al portapapeles", "No se pudo copiar") == "Texto copiado al portapapeles") {
            // The clipboard holds the built text with its leading and trailing whitespace removed.
            assertEquals(buildBillingCopyText(b, client).trim(), clipboard())
        }
        press("Copiar CSV")
        if (waitForAny("CSV copiado al portapapeles", "No se pudo copiar el CSV") == "CSV copiado al portapapeles") {
            assertEquals(buildBillingExportCsv(b, client).trim(), clipboard())
        }

        // Marking the work as invoiced turns the button into Reabrir.
        press("Marcar facturada")
        ui.waitForText("Reabrir")
        assertTrue(BudgetStatus.isInvoicedWork(budget(cuadro)))
        ui.openSection("Inicio")
        press("Facturados")
        // The invoiced category now holds both seed works, and none are left waiting for billing.
        ui.waitForText("Facturados (2)")
        assertTrue(ui.exists("Pendientes de facturar (0)"))
    }

    @Test
    fun finishedWorksListByCategoryWithCountsAndARowOpensItsPaymentsAndItsBilling() {
        startSignedIn()
        press("Pendientes de cobro")
        // Opening from Inicio lands on the pending-payments category, and the other categories
        // show their counts on their chips.
        ui.waitForText("Pendientes de cobro (1)")
        assertTrue(ui.exists("Pendientes de facturar (1)") && ui.exists("Facturados (1)"))
        // The finished budget has 300,82 pending out of a 450,82 total.
        assertTrue(ui.exists("Pendiente: 300,82 € · Obra: 450,82 €"))
        press("Facturados (1)")
        ui.waitForText("Total obra: 1000,20 €")
        // The invoiced category lists the other work, 1000,20 in total, and not the work with a
        // pending payment.
        assertFalse(ui.exists("Cambio de cuadro eléctrico", substring = true))

        press("Pendientes de cobro (1)")
        // A row's Cobros button opens its payments.
        press("Cobros")
        ui.waitForText("Gestión de cobro")
        ui.waitForText("450.82 €")

        ui.openSection("Inicio")
        press("Facturados")
        // The card itself opens billing.
        press("Comunidad Calle Delicias 14")
        ui.waitForText("Vista previa")
        assertTrue(ui.exists("Reabrir") && ui.exists("Tomas de carga en garaje", substring = true))
    }

    @Test
    fun finishedWorkRowsAddExtrasClampOverpaymentAndAreEmptyWithoutFinishedWork() = runBlocking {
        standIn.signIn(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        val budgets = OfficeBudgetRepository().getBudgetsOnce().getOrThrow()
        // Runs the transform once over the given budgets inside a flow, so within can read the
        // rows it emits.
        fun rows(of: List<com.draleria.shared.model.Budget>) = flow { FinishedWorksLatestTransform(finance).transform(this, of) }

        val seeded = rows(budgets).within().associateBy { it.budget.id }
        // Only the two completed seed works produce rows.
        assertEquals(setOf(cuadro, "b-invoiced-garaje"), seeded.keys)
        seeded.getValue(cuadro).let { assertTrue(it.extrasTotal == 45.0 && it.cobrado == 150.0 && it.hasPendingPayment) }
        // 405.82 + 45 − 150 = 300.82, compared with a tolerance because of floating point.
        assertEquals(300.82, seeded.getValue(cuadro).pendienteCobro, 1e-9)
        assertFalse(seeded.getValue("b-invoiced-garaje").hasPendingPayment)

        finance.addPayment(cuadro, BudgetPaymentType.LIQUIDACION, 400.0).getOrThrow()
        // After 400 more, 550 is collected against 450.82, which would leave −99.18; instead the
        // row reports 0 and no pending payment.
        val overpaid = rows(budgets).within().first { it.budget.id == cuadro }
        assertTrue(overpaid.pendienteCobro == 0.0 && !overpaid.hasPendingPayment)

        // With no completed works, the transform emits an empty list.
        assertEquals(emptyList(), rows(budgets.filterNot { BudgetStatus.isCompletedWork(it) }).within())
    }

    @Test
    fun inAReadOnlySessionRefusedWritesShowTheirErrorAndChangeNothing() {
        standIn.signIn(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        // Setting the session's access to ReadOnlyGrace(3) makes the panes refuse writes with the
        // read-only message.
        OfficeSession.access = OfficeAccess.ReadOnlyGrace(3)
        val refused = "Oficina en solo lectura. Renueva Pro en la app del móvil para editar."
        // Focus and openPayments are set before composing, so the pane opens straight on cuadro's
        // payments.
        focus.value = cuadro
        openPayments.value = true
        showBudgets()
        press("Añadir cobro")
        press("Guardar cobro")
        ui.waitForText(refused)
        // The refused payment left only the seed's one.
        assertEquals(1, payments.size)

        openPayments.value = false
        openBilling.value = true
        // tick changes together with openBilling, so the composed pane gets a new open request,
        // just as the shell raises tick on each navigation.
        tick.value++
        press("Marcar facturada")
        ui.waitForText(refused)
        // The mark button remains and the budget is still not invoiced.
        assertTrue(ui.exists("Marcar facturada") && !budget(cuadro).invoiced)
    }
}
