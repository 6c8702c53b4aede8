/*
 * Exercises the budget repository for the seeded owner, whose budget ids (b-draft-portal,
 * b-accepted-cocina, b-finished-cuadro and so on) name their starting state. Creation forces a
 * draft and the free plan caps drafts and sends. Invoicing and start dates follow the work's
 * stage, portal links go through callables, and the signed work-order PDF is cached locally. Every
 * write is awaited, and the result is then read back through the one-shot list or the observed
 * stream before asserting.
 */
package com.draleria.shared.data

import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetLaborLine
import com.draleria.shared.model.BudgetMaterialLine
import com.draleria.shared.within
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class OfficeBudgetRepositoryTest {
    @get:Rule
    val standIn = StandInRule()

    private val repo = OfficeBudgetRepository()

    private fun newBudget(title: String) = Budget(
        clientId = "c-marta",
        clientName = "Marta Ruiz",
        title = title,
        hourlyRate = 32.0,
        laborLines = listOf(BudgetLaborLine(description = "Puntos de luz", hours = 2.0)),
        materialLines = listOf(BudgetMaterialLine(description = "Cable", quantity = 10.0, unitPrice = 0.9)),
    )

    /**
     * single fails if the id is absent or appears twice, so every lookup also checks that the list
     * holds the budget exactly once.
     */
    private suspend fun budget(id: String) = repo.getBudgetsOnce().getOrThrow().single { it.id == id }

    @Test
    fun `a budget is created as a draft, updated, and read once newest first`() = runBlocking {
        // The "sent" status and invoiced flag passed in are discarded: creation stores a new
        // budget as an uninvoiced draft with a trimmed title.
        val id = repo.createBudget(newBudget(" Luz pasillo ").copy(status = "sent", invoiced = true)).getOrThrow()
        // first() is the new budget only because getBudgetsOnce lists newest first.
        val created = repo.getBudgetsOnce().getOrThrow().first()
        assertEquals(id, created.id)
        assertEquals("Luz pasillo", created.title)
        assertEquals("draft", created.status)
        assertFalse(created.invoiced)
        // The expected total applies the 1.21 factor to labour only: 2 h × 32 = 64, × 1.21 =
        // 77.44, plus 10 × 0.9 = 9 of material, giving 86.44.
        assertEquals(2 * 32.0 * 1.21 + 9.0, created.totalAmount, 1e-9)

        repo.updateBudget(created.copy(title = "Luz pasillo y entrada", laborLines = listOf(created.laborLines[0].copy(hours = 3.0))))
            .getOrThrow()
        val updated = budget(id)
        assertEquals("Luz pasillo y entrada", updated.title)
        // totalHours is recomputed from the edited labour line, 3 h, and the update does not
        // change the draft status.
        assertEquals(3.0, updated.totalHours)
        assertEquals("draft", updated.status)
    }

    @Test
    fun `the free plan refuses the draft after the tenth`() = runBlocking {
        // The seed's owner has used 2 of her 10 drafts.
        repeat(8) { repo.createBudget(newBudget("Borrador $it")).getOrThrow() }
        // The eleventh draft is refused with the plan's message. The two checks below show that
        // neither the stored drafts nor the profile's draftBudgetsCount went past 10.
        assertEquals(PlanLimits.DRAFT_LIMIT_MESSAGE, repo.createBudget(newBudget("Uno más")).exceptionOrNull()?.message)
        assertEquals(10, repo.getBudgetsOnce().getOrThrow().count { it.status == "draft" })
        assertEquals(10, OfficeProfileRepository().observeProfile().within().draftBudgetsCount)
    }

    @Test
    fun `marking a draft sent is refused past the free sent limit and done on Pro`() = runBlocking<Unit> {
        // The seed's owner has used 4 sends, past the free plan's 3.
        assertEquals(PlanLimits.SENT_LIMIT_MESSAGE, repo.markSentIfDraft("b-draft-portal").exceptionOrNull()?.message)
        // A refused send leaves the budget a draft.
        assertEquals("draft", budget("b-draft-portal").status)

        // The mobile app grants Pro; the plan gate resolves it on the next sign-in.
        Firebase.firestore.collection("users").document(SeedAccounts.OWNER_UID).update(mapOf("manualPro" to true))
        standIn.signIn(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        assertEquals(OfficeAccess.Full, OfficeSession.access)

        // With Full access the same call succeeds and stamps sentAtMillis.
        repo.markSentIfDraft("b-draft-portal").getOrThrow()
        val sent = budget("b-draft-portal")
        assertEquals("sent", sent.status)
        assertNotNull(sent.sentAtMillis)
    }

    @Test
    fun `finished work is invoiced and un-invoiced, and open accepted work gets a start date`() = runBlocking {
        val start = 1_798_500_000_000L
        repo.setInvoiced("b-finished-cuadro", true).getOrThrow()
        repo.setInvoiced("b-invoiced-garaje", false).getOrThrow()
        // b-accepted-cocina is open accepted work, so it takes both the start date and the
        // "monthly" recurrence.
        repo.updateStartDate("b-accepted-cocina", start, "monthly").getOrThrow()
        // Finished work refuses a new start date; the final check below shows its seeded start
        // survived.
        assertTrue(repo.updateStartDate("b-finished-cuadro", start).isFailure)

        val budgets = repo.observeBudgets().within().associateBy { it.id }
        assertTrue(budgets.getValue("b-finished-cuadro").invoiced)
        assertFalse(budgets.getValue("b-invoiced-garaje").invoiced)
        with(budgets.getValue("b-accepted-cocina")) {
            assertEquals(start, startDateMillis)
            assertEquals("monthly", recurrencePeriod)
            // After the start-date update the accepted-notify flag reads false.
            assertFalse(clientPortalAcceptedNotify)
        }
        assertEquals(1_796_104_000_000L, budgets.getValue("b-finished-cuadro").startDateMillis)
    }

    @Test
    fun `a portal link is created and revoked through the callables, and the budget follows`() = runBlocking {
        val links = OfficeClientLinkRepository()
        val link = links.createLink("b-sent-escalera", standIn.profile).getOrThrow()
        // The link URL must end with the generated link id and expire in the future; creating it
        // also marks the budget's portal link active.
        assertTrue(link.linkId.isNotBlank() && link.url.endsWith(link.linkId))
        assertTrue(link.expiresAtMillis > System.currentTimeMillis())
        assertTrue(budget("b-sent-escalera").clientPortalLinkActive)

        // revokeLinks reports how many links it revoked, one here. The budget's active flag then
        // drops.
        assertEquals(1, links.revokeLinks("b-sent-escalera", standIn.profile).getOrThrow())
        assertFalse(budget("b-sent-escalera").clientPortalLinkActive)
    }

    @Test
    fun `the signed work order is fetched from storage into the local folder, then reused`() = runBlocking {
        val stored = standIn.dir.resolve("storage/users/uid-owner-ana/workOrders/b-accepted-cocina.pdf")
        val local = File(resolveOfficeSignedWorkOrderPdf(budget("b-accepted-cocina")).getOrThrow())
        // The first resolve downloads the PDF into the local files/ordenes folder.
        assertEquals(standIn.dir.resolve("files/ordenes").toFile().absolutePath, local.parent)
        assertContentEquals(Files.readAllBytes(stored), local.readBytes())

        // Deleting the stored copy proves that the second resolve returns the already-downloaded
        // local file instead of fetching again.
        Files.delete(stored)
        assertEquals(local.path, resolveOfficeSignedWorkOrderPdf(budget("b-accepted-cocina")).getOrThrow())
        assertEquals(
            "No hay PDF de orden firmada para este presupuesto.",
            resolveOfficeSignedWorkOrderPdf(budget("b-draft-bano")).exceptionOrNull()?.message,
        )
    }
}
