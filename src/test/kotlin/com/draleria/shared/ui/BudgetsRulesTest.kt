package com.draleria.shared.ui

import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeCatalogRepository
import com.draleria.shared.data.OfficeClientLinkRepository
import com.draleria.shared.data.PlanLimits
import com.draleria.shared.data.dashboardPipelineCounts
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetLaborLine
import com.draleria.shared.model.BudgetStatus
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the budgets pane rests on, run on the seed. */
class BudgetsRulesTest {
    @get:Rule val standIn = StandInRule()

    private val repo = OfficeBudgetRepository()
    private fun budgets() = runBlocking { repo.getBudgetsOnce().getOrThrow() }

    @Test
    fun eachStatusFilterShowsWhatInicioCounts() {
        val all = budgets()
        val counts = dashboardPipelineCounts(all)
        for (status in BudgetStatus.officeDashboardOrder) {
            // budgetInFilter must select exactly as many budgets as dashboardPipelineCounts
            // reports for every status in the dashboard order; the status names the failing case.
            assertEquals(counts[status], all.count { budgetInFilter(it, status) }, status)
        }
    }

    @Test
    fun creationIsRefusedWithoutTitleOrLinesAndPastTheFreeDraftLimit() = runBlocking {
        // A minimal valid budget: a client, a title, a rate and one labour line of one hour. Each
        // refusal case changes one field of it.
        val ok = Budget(clientId = "c-marta", title = "Prueba", hourlyRate = 32.0, laborLines = listOf(BudgetLaborLine("l", "Hora", 1.0)))
        assertEquals("Pon un título al presupuesto.", repo.createBudget(ok.copy(title = "")).exceptionOrNull()?.message)
        assertEquals("Añade al menos mano de obra o material.", repo.createBudget(ok.copy(laborLines = emptyList())).exceptionOrNull()?.message)
        // The seed holds 2 drafts: 8 more reach the 10 of the free plan, the 11th is refused.
        repeat(8) { assertTrue(repo.createBudget(ok).isSuccess) }
        assertEquals(PlanLimits.DRAFT_LIMIT_MESSAGE, repo.createBudget(ok).exceptionOrNull()?.message)
    }

    @Test
    fun anAcceptedBudgetIsNotSavedAndOnTheSeedTheDraftCannotBeSentPastTheSentLimit() = runBlocking {
        val accepted = budgets().first { it.id == "b-accepted-cocina" }
        assertEquals(
            "En PC solo se editan borradores o enviados pendientes de respuesta.",
            repo.updateBudget(accepted.copy(title = "Otro")).exceptionOrNull()?.message,
        )
        // The seed's sent slots are already full, so creating the link fails with the sent-limit
        // message.
        assertEquals(PlanLimits.SENT_LIMIT_MESSAGE, OfficeClientLinkRepository(repo).createLink("b-draft-portal").exceptionOrNull()?.message)
        // The refused link leaves the draft unsent and its link off.
        budgets().first { it.id == "b-draft-portal" }.let { assertTrue(it.status == BudgetStatus.DRAFT && !it.clientPortalLinkActive) }
    }

    @Test
    fun aRememberedCatalogueQuantityIsStoredAndClearedAndAFailedSaveIsShown() = runBlocking {
        val catalog = OfficeCatalogRepository()
        suspend fun cable() = catalog.getCatalogItemsOnce().getOrThrow().first { it.id == "cat-cable-25" }
        // Storing 25 and then null sets the override on the stored item and then clears it.
        CatalogQtyOverrideUpdate(catalog, PendingCatalogQty(cable(), null, ""), 25.0) {}.run()
        assertEquals(25.0, cable().defaultQuantityOverride)
        CatalogQtyOverrideUpdate(catalog, PendingCatalogQty(cable(), null, ""), null) {}.run()
        assertNull(cable().defaultQuantityOverride)
        var message: String? = null
        // A blank id makes the save fail, and the message reaches the callback instead of escaping
        // run.
        CatalogQtyOverrideUpdate(catalog, PendingCatalogQty(cable().copy(id = ""), null, ""), 5.0) { message = it }.run()
        assertEquals("Falta el id.", message)
    }
}
