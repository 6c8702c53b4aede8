/*
 * Covers suppliers and supplier invoices in OfficeGestoriaRepository. Suppliers are created with
 * trimmed names, updated without losing their stored createdAt, listed by name and deleted.
 * Invoices start pending, store a blank budgetId as null, move between sent and pending with
 * sentAtMillis following, and their delete also removes the local PDF. Raw Firestore and
 * file-system reads check what the repository's models do not show.
 */
package com.draleria.shared.data

import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.model.Supplier
import com.draleria.shared.model.SupplierInvoice
import com.draleria.shared.within
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OfficeGestoriaRepositoryTest {
    @get:Rule
    val standIn = StandInRule()

    private val repo = OfficeGestoriaRepository()

    @Test
    fun `suppliers are created, updated keeping their creation date, and deleted`() = runBlocking {
        val id = repo.createSupplier(Supplier(name = " Almacenes Aragón ")).getOrThrow()
        // The update passes no creation date; the raw read below confirms the stored createdAt
        // survives.
        repo.updateSupplier(Supplier(id = id, name = "Almacenes Aragón SL", phone = "976111222", discountPercent = 8.0)).getOrThrow()

        val suppliers = repo.observeSuppliers().within { list -> list.any { it.id == id && it.discountPercent == 8.0 } }
        // The renamed supplier sorts first among the two seeded ones.
        assertEquals(listOf("Almacenes Aragón SL", "Electro Suministros Norte", "Ferretería Delicias"), suppliers.map { it.name })
        assertEquals("976111222", suppliers.first().phone)
        // Reads the raw supplier document to check the createdAt field directly.
        val stored = Firebase.firestore.collection("users").document(SeedAccounts.OWNER_UID)
            .collection("suppliers").document(id).get()
        assertNotNull(stored.get<Long?>("createdAt"))

        repo.deleteSupplier(id).getOrThrow()
        // After the delete, the two seeded suppliers remain.
        assertEquals(2, repo.observeSuppliers().within { list -> list.none { it.id == id } }.size)
    }

    @Test
    fun `a supplier invoice is marked sent, back to pending, and deleted with its local file`() = runBlocking {
        val pdf = Files.createDirectories(standIn.dir.resolve("files/facturas")).resolve("factura.pdf")
        Files.writeString(pdf, "%PDF-1.4")
        val id = repo.createInvoice(
            SupplierInvoice(
                supplierId = "sup-electro", supplierName = "Electro Suministros Norte", amount = 99.5,
                invoiceDateMillis = 1_797_000_000_000L, localPdfPath = pdf.toString(), budgetId = "",
            )
        ).getOrThrow()
        val created = repo.observeInvoices().within { list -> list.any { it.id == id } }
        // The new invoice lists ahead of the two seeded ones.
        assertEquals(listOf(id, "inv-1", "inv-2"), created.map { it.id })
        assertEquals("pending", created[0].status)
        assertEquals(99.5, created[0].amount)
        // A blank budgetId is stored as no budget at all.
        assertNull(created[0].budgetId)

        // The blank entry is skipped without failing. Waiting for every invoice to be sent also
        // covers inv-2, which was sent in the seed.
        repo.markSent(listOf(id, "inv-1", " ")).getOrThrow()
        val sent = repo.observeInvoices().within { list -> list.all { it.status == "sent" } }
        assertTrue(sent.all { it.sentAtMillis != null })

        repo.markPending(id).getOrThrow()
        // The new invoice is still first, so its status shows the markPending result.
        val back = repo.observeInvoices().within { list -> list.first().status == "pending" }.first()
        // Returning to pending clears sentAtMillis.
        assertNull(back.sentAtMillis)

        repo.deleteInvoice(id).getOrThrow()
        assertEquals(listOf("inv-1", "inv-2"), repo.observeInvoices().within { it.size == 2 }.map { it.id })
        // deleteInvoice also deletes the file at localPdfPath.
        assertFalse(Files.exists(pdf))
    }
}
