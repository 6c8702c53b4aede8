/*
 * Reads stock items and one item's movements, takes a visit appointment through create, move and
 * cancel while another is marked done, and saves and reloads a site plan. Stock is read-only here
 * and relies on seeded values. Visits show how creation normalises its input, and the plan test
 * shows that saving a plan leaves its budget alone.
 */
package com.draleria.shared.data

import com.draleria.shared.StandInRule
import com.draleria.shared.model.SiteLabel
import com.draleria.shared.model.VisitAppointment
import com.draleria.shared.within
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OfficeStockVisitSitePlanTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun `stock items and one item's movements are observed`() = runBlocking {
        val repo = OfficeStockRepository()
        val items = repo.observeItems().within()
        // The expected order puts lowercase "abrazadera" after "Zinc".
        assertEquals(listOf("Cable 2,5 mm² rollo 100 m", "Taladro percutor", "Zinc en spray", "abrazadera metálica 20 mm"), items.map { it.name })
        assertEquals(listOf(2.0, 1.0, 3.0), items[0].let { listOf(it.quantity, it.onSiteQuantity, it.minQuantity) })
        // The cable roll is flagged low with 2 in stock against a minimum of 3.
        assertTrue(items[0].isLow)
        // An item can have no minimum at all.
        assertNull(items[1].minQuantity)

        val moves = repo.observeMovements("st-cable").within()
        // Movements for st-cable list from mv-3 down to mv-1.
        assertEquals(listOf("mv-3", "mv-2", "mv-1"), moves.map { it.id })
        assertEquals(4.0, moves[2].quantity)
    }

    @Test
    fun `a visit is created, moved, cancelled, and another marked done`() = runBlocking {
        val repo = OfficeVisitAppointmentRepository()
        val start = 1_798_000_000_000L
        val id = repo.createAppointment(
            VisitAppointment(clientName = " Laura Gil ", startAtMillis = start, durationMinutes = 5, status = "done", budgetId = "")
        ).getOrThrow()
        val created = repo.observeAppointments().within { list -> list.any { it.id == id } }.single { it.id == id }
        // Equality with a default appointment confirms that none of the ignored inputs were
        // stored; only the timestamps are copied from the result.
        assertEquals(VisitAppointment(id = id, clientName = "Laura Gil", startAtMillis = start, durationMinutes = 15,
            createdAtMillis = created.createdAtMillis, updatedAtMillis = created.updatedAtMillis), created)

        // The move by one hour and the cancellation are separate writes; the later checks see
        // both.
        repo.updateAppointment(created.copy(startAtMillis = start + 3_600_000L, notes = "Traer muestras")).getOrThrow()
        repo.cancelAppointment(id).getOrThrow()
        repo.markDone("vis-1").getOrThrow()
        val visits = repo.observeAppointments().within { list -> list.any { it.id == id && it.status == "cancelled" } }
        assertEquals(listOf("vis-3", "vis-1", id, "vis-2"), visits.map { it.id })
        val moved = visits.single { it.id == id }
        assertEquals(start + 3_600_000L, moved.startAtMillis)
        assertEquals("Traer muestras", moved.notes)
        // Updating keeps the original createdAtMillis.
        assertEquals(created.createdAtMillis, moved.createdAtMillis)
        assertEquals("done", visits.single { it.id == "vis-1" }.status)
    }

    @Test
    fun `a site plan is saved and read back, keeping the budget`() = runBlocking {
        val repo = OfficeSitePlanRepository()
        val seeded = repo.getPlan("b-draft-bano").getOrThrow()
        // The seeded plan for b-draft-bano has four walls and one circuit.
        assertEquals(4, seeded.walls.size)
        assertEquals("Desde cuadro", seeded.circuits.single().note)

        val edited = seeded.copy(labels = seeded.labels + SiteLabel("l2", 0.5f, 2.25f, "Ducha"))
        repo.savePlan("b-draft-bano", edited).getOrThrow()
        // The edited plan, with an added label, round-trips exactly.
        assertEquals(edited, repo.getPlan("b-draft-bano").getOrThrow())
        // Saving the plan leaves the budget's title untouched.
        assertEquals("Reforma eléctrica baño", OfficeBudgetRepository().getBudgetsOnce().getOrThrow().single { it.id == "b-draft-bano" }.title)
        // A budget without a plan yields an empty plan rather than a failure.
        assertTrue(repo.getPlan("b-draft-portal").getOrThrow().isEmpty)
    }
}
