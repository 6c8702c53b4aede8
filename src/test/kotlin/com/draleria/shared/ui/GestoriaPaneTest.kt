/*
 * Exercises the Gestoría section: the hub's counts and pages, recording a supplier invoice with
 * its file, mailing pending invoices, cost control and supplier editing. Each result is checked
 * through OfficeGestoriaRepository or Firestore. StandInRule does not sign in here, so most tests
 * start the whole program and sign in through the UI in openGestoria. The mailing test instead
 * signs in directly and composes GestoriaPane alone with a recording composeMail. invoices and
 * suppliers read the repository's current lists, and the last test calls parseSupplierDiscount and
 * OpenInvoicePdf without any UI.
 */
package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeGestoriaRepository
import com.draleria.shared.model.SupplierInvoice
import com.draleria.shared.model.parseSupplierDiscount
import com.draleria.shared.within
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GestoriaPaneTest {
    /**
     * signInAsOwner = false leaves the session signed out, so each test chooses between signing in
     * through the UI and calling standIn.signIn.
     */
    @get:Rule(order = 0) val standIn = StandInRule(signInAsOwner = false)
    @get:Rule(order = 1) val ui = createComposeRule()

    /**
     * A getter: each access builds a new repository rather than keeping one for the whole test.
     */
    private val repo get() = OfficeGestoriaRepository()
    /**
     * Blocks the test thread until the invoice flow yields a list through within.
     */
    private fun invoices() = runBlocking { repo.observeInvoices().within() }
    private fun suppliers() = runBlocking { repo.observeSuppliers().within() }

    private fun openGestoria() {
        // The whole program is started, so the sign-in screen comes first and the section is
        // reached the way a person reaches it.
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        ui.openSection("Gestoría")
        ui.waitForText("Tu gestoría")
    }

    private fun ComposeContentTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))
    /**
     * Restricted to nodes under a dialog, so a confirm button is told apart from a list button
     * with the same text, such as Eliminar.
     */
    private fun ComposeContentTestRule.confirm(label: String) = onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun hubCountsMatchTheSeedAndEachPageOpensAndGoesBack() {
        openGestoria()
        // Both counts come from the seed: one pending invoice and two suppliers.
        ui.waitForText("Pendientes de enviar: 1")
        ui.waitForText("Proveedores: 2")
        assertTrue(ui.exists("Asignadas a obra: 1") && ui.exists("Asesoría Ebro"))
        // Maps each hub tile to a text that only its page shows, so finding that text proves the
        // page opened.
        val pages = mapOf(
            "Facturas de proveedor" to "Electro Suministros Norte",
            "Nuevo gasto" to "Fecha (DD/MM/AAAA)",
            "Control de costes" to "Gasto facturado",
            "Proveedores" to "Descuento 12 %",
        )
        for ((tile, shown) in pages) {
            // Clicks the first node with the tile's text; after going back, the hub title must
            // return before the next tile is tried.
            ui.onAllNodesWithText(tile)[0].performClick()
            ui.waitForText(shown)
            ui.onNodeWithText("Volver a gestoría").performClick()
            ui.waitForText("Tu gestoría")
        }
    }

    @Test
    fun newExpenseIsSavedWithItsFileAndBadAmountDateOrMissingFileAreRefused() {
        // The source file is written with known content in the rule's directory, so the stored
        // copy can be compared against it.
        val source = standIn.dir.resolve("factura-cables.pdf").toFile().apply { writeText("%PDF-1.4 cables") }
        openGestoria()
        ui.onNodeWithText("Nuevo gasto").performClick()
        ui.waitForText("Electro Suministros Norte")
        ui.onNodeWithText("Electro Suministros Norte").performClick()
        ui.waitForText("Cocina: circuitos y enchufes · Marta Ruiz")
        ui.onNodeWithText("Cocina: circuitos y enchufes · Marta Ruiz").performClick()
        // The amount and date are both bad, but the amount's message comes first, then the date's,
        // then the missing file's, so the checks run in that order and each one stops the save.
        ui.field("Importe (€)").performTextReplacement("ciento veinte")
        ui.field("Fecha (DD/MM/AAAA)").performTextReplacement("32/01/2026")
        ui.onNodeWithText("Guardar gasto").performClick()
        ui.waitForText("Importe no válido.")
        ui.field("Importe (€)").performTextReplacement("120,50")
        ui.onNodeWithText("Guardar gasto").performClick()
        ui.waitForText("Fecha no válida. Usa DD/MM/AAAA.")
        ui.field("Fecha (DD/MM/AAAA)").performTextReplacement("15/01/2026")
        ui.onNodeWithText("Guardar gasto").performClick()
        ui.waitForText("Adjunta el PDF o imagen de la factura.")
        // No refused save reached the repository: the seed's two invoices remain.
        assertEquals(2, invoices().size)

        // The file field takes a path typed as text.
        ui.field("Archivo de la factura (PDF o imagen)").performTextReplacement(source.path)
        ui.onNodeWithText("Guardar gasto").performClick()
        ui.waitForText("Facturas de proveedor")
        // The comma-decimal 120,50 is stored as 120.5, which the lookup below matches exactly.
        ui.waitForText("120,50 €")
        assertTrue(ui.exists("15/01/2026 · Cocina: circuitos y enchufes · Marta Ruiz · Gasto"))
        val saved = invoices().single { it.amount == 120.5 }
        assertEquals("sup-electro" to "b-accepted-cocina", saved.supplierId to saved.budgetId)
        val stored = File(saved.localPdfPath)
        // The invoice keeps the path of a copy inside files/facturas under the rule's directory,
        // not the path of the source file.
        assertEquals(standIn.dir.resolve("files/facturas").toFile(), stored.parentFile)
        assertEquals("%PDF-1.4 cables", stored.readText())
    }

    @Test
    fun twoPendingInvoicesAreSentThenOneGoesBackToPendingAndOneIsDeletedWithItsFile() {
        // Signs in without the UI because this test composes GestoriaPane directly.
        standIn.signIn(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        val file = standIn.dir.resolve("tubos.pdf").toFile().apply { writeText("%PDF tubos") }
        val newId = runBlocking {
            // Creates a second pending invoice, so the list shows two pending: this one and the
            // seed's.
            repo.createInvoice(SupplierInvoice(supplierName = "Tubos Ebro", amount = 55.0, invoiceDateMillis = 1_797_000_000_000, localPdfPath = file.path)).getOrThrow()
        }
        val mails = mutableListOf<Triple<String, String, String>>()
        // composeMail records every mail and returns true, after which the pane marks the invoices
        // as sent.
        ui.setContent { MaterialTheme { GestoriaPane(composeMail = { to, subject, body -> mails += Triple(to, subject, body); true }) } }
        ui.waitForText("Facturas de proveedor")
        ui.onNodeWithText("Facturas de proveedor").performClick()
        ui.waitForText("Pendientes (2)")
        ui.onNodeWithText("Pendientes (2)").performClick()
        // Each pending row has one toggleable control; waiting for exactly two ensures both rows
        // are composed before they are selected.
        ui.waitUntil(UI_TIMEOUT) { ui.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
        ui.onAllNodes(isToggleable())[0].performClick()
        ui.onAllNodes(isToggleable())[1].performClick()
        // The send button shows the number of selected invoices.
        ui.onNodeWithText("Enviar a la gestoría (2)").performClick()
        ui.waitForText("Marcadas como enviadas")

        // Both invoices go in a single mail, sent to the address the seed holds for the gestoría.
        val (to, subject, body) = mails.single()
        assertEquals("facturas@asesoria-ebro.example", to)
        assertTrue(subject.endsWith("(2)") && "Tubos Ebro" in body && "Electro Suministros Norte" in body, body)
        // Sending leaves no invoice pending in the repository.
        assertTrue(invoices().none { it.isPending })
        ui.onNodeWithText("Todas (3)").performClick()
        ui.waitUntil(UI_TIMEOUT) { ui.onAllNodesWithText("Enviada").fetchSemanticsNodes().size == 3 }

        // Newest first: Tubos Ebro, then the seed's inv-1.
        ui.onAllNodesWithText("A pendientes")[1].performClick()
        ui.confirm("Devolver")
        ui.waitForText("Devuelta a pendientes")
        // Only the seed's invoice went back to pending; the new one stays sent.
        assertEquals(listOf("inv-1"), invoices().filter { it.isPending }.map { it.id })

        // The stored path is read before deleting, because afterwards the invoice is gone.
        val stored = invoices().single { it.id == newId }.localPdfPath
        // The newest invoice is first, so index 0 deletes the one this test created.
        ui.onAllNodesWithText("Eliminar")[0].performClick()
        ui.confirm("Eliminar")
        ui.waitForText("Factura eliminada")
        assertTrue(invoices().none { it.id == newId })
        // Deleting the invoice also removed its stored file.
        assertFalse(File(stored).exists())
    }

    @Test
    fun costControlShowsEachObraAndSelectingABarShowsOnlyThatObra() {
        openGestoria()
        ui.onNodeWithText("Control de costes").performClick()
        ui.waitForText("Gasto facturado")
        // The one obra with an invoiced expense: 412,35 € invoiced against 173,50 € of budgeted
        // materials gives a difference of +238,85 €.
        ui.waitForText("Facturado: 412,35 € (1)")
        for (line in listOf(
            "Materiales presupuestados: 173,50 €", "Diferencia: +238,85 €",
            "Materiales presupuestados: 60,80 €", "Diferencia: -60,80 €",
            "Materiales presupuestados: 613,00 €", "Diferencia: -613,00 €",
        )) {
            // The rows are a lazy list: bring each one into view before looking for it.
            ui.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(line))
            // For the other two obras the difference equals minus their budgeted materials, which
            // matches no expense invoiced against them.
            assertTrue(ui.exists(line), line)
        }
        // An invoice with no budget is grouped under Sin obra.
        assertTrue(ui.exists("Sin obra") && ui.exists("38,90 €"))

        // Clicking this obra's bar narrows the rows to it, so the other obras' differences
        // disappear.
        ui.onAllNodesWithText("Cambio de cuadro eléctrico")[0].performClick()
        ui.waitUntil(UI_TIMEOUT) { !ui.exists("Diferencia: -60,80 €") }
        assertTrue(ui.exists("Diferencia: +238,85 €") && !ui.exists("Diferencia: -613,00 €"))
        // The selected bar again clears the selection.
        ui.onAllNodesWithText("Cambio de cuadro eléctrico")[0].performClick()
        ui.waitForText("Diferencia: -60,80 €")
    }

    @Test
    fun supplierIsCreatedWithADiscountEditedKeepingCreatedAtAndDeletedAfterConfirming() {
        openGestoria()
        ui.onNodeWithText("Proveedores: 2").performClick()
        ui.waitForText("Nuevo proveedor")
        ui.onNodeWithText("Nuevo proveedor").performClick()
        ui.waitForText("Guardar proveedor")
        ui.field("Nombre").performTextReplacement("Cables Aragón")
        // 150 lies outside 0 to 100 and is refused, so the supplier count stays at the seed's two.
        ui.field("Descuento (%)").performTextReplacement("150")
        ui.onNodeWithText("Guardar proveedor").performClick()
        ui.waitForText("El descuento es un porcentaje entre 0 y 100.")
        assertEquals(2, suppliers().size)
        // The comma decimal 7,5 is accepted and then shown with a dot.
        ui.field("Descuento (%)").performTextReplacement("7,5")
        ui.onNodeWithText("Guardar proveedor").performClick()
        ui.waitForText("Descuento 7.5 %")
        val created = suppliers().single { it.name == "Cables Aragón" }
        // Reads createdAt straight from Firestore before the edit so it can be compared after it.
        val createdAt = createdAtOf(created.id)

        // Sorted by name, the new supplier comes first.
        ui.onAllNodesWithText("Editar")[0].performClick()
        // Waits until the edit form shows the supplier's name in a text field, which means it
        // loaded that supplier.
        ui.waitUntil(UI_TIMEOUT) { ui.onAllNodes(hasSetTextAction() and hasText("Cables Aragón")).fetchSemanticsNodes().isNotEmpty() }
        ui.field("Teléfono").performTextReplacement("976123456")
        ui.onNodeWithText("Guardar proveedor").performClick()
        ui.waitForText("976123456", substring = true)
        assertEquals(7.5, suppliers().single { it.id == created.id }.discountPercent)
        // After the edit, the discount is unchanged and createdAt still holds its first value.
        assertEquals(createdAt, createdAtOf(created.id))

        // The new supplier is first by name, so index 0 deletes it, but only once the dialog's
        // confirm is pressed.
        ui.onAllNodesWithText("Eliminar")[0].performClick()
        ui.confirm("Eliminar")
        ui.waitForText("Proveedor eliminado")
        assertTrue(suppliers().none { it.id == created.id })
    }

    /**
     * Reads the raw createdAt field of the owner's supplier document, bypassing
     * OfficeGestoriaRepository.
     */
    private fun createdAtOf(id: String): Long? = runBlocking {
        Firebase.firestore.collection("users").document(SeedAccounts.OWNER_UID).collection("suppliers").document(id).get().get<Long?>("createdAt")
    }

    @Test
    fun discountTextAndInvoiceFileRules() {
        // Blank text parses to 0.0, a comma decimal to its value, and a whole number as it is.
        assertEquals(listOf(0.0, 7.5, 12.0), listOf("  ", "7,5", "12").map { parseSupplierDiscount(it) })
        assertNull(parseSupplierDiscount("-1"))
        // Negative and non-numeric text both give null.
        assertNull(parseSupplierDiscount("doce"))

        val error = androidx.compose.runtime.mutableStateOf<String?>(null)
        // Builds and invokes OpenInvoicePdf at once; with an empty path it writes its message to
        // the error state.
        OpenInvoicePdf(SupplierInvoice(localPdfPath = ""), false, error)()
        assertEquals("Esta factura no tiene adjunto.", error.value)
        // With a path set and the second argument false, the message differs from the empty-path
        // case.
        OpenInvoicePdf(SupplierInvoice(localPdfPath = "/movil/factura.pdf"), false, error)()
        assertEquals("PDF en el teléfono — no está en este PC.", error.value)
    }
}
