/*
 * Covers workers, crews, manual work logs and forced closing of live presence in
 * OfficeStaffRepository. The helpers read documents under the owner's user document directly,
 * mainly the onSiteWorkTotals entry for a budget. Every log change, whether add, retime, delete or
 * forced close, must move that budget's total by the same duration. Stream reads wait on a
 * predicate so each assertion sees the awaited write.
 */
package com.draleria.shared.data

import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.model.OfficeWorkCrew
import com.draleria.shared.model.OfficeWorker
import com.draleria.shared.within
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OfficeStaffRepositoryTest {
    @get:Rule
    val standIn = StandInRule()

    private val repo = OfficeStaffRepository()
    /**
     * One hour in milliseconds, used for log durations.
     */
    private val hour = 3_600_000L

    /**
     * Builds users/{owner}/{collection}/{id}, bypassing the repository to inspect raw stored
     * fields.
     */
    private fun ownerDoc(collection: String, id: String) =
        Firebase.firestore.collection("users").document(SeedAccounts.OWNER_UID).collection(collection).document(id)

    /** The work's clocked total that the mobile app reads. */
    private suspend fun workTotal(budgetId: String) = ownerDoc("onSiteWorkTotals", budgetId).get().get<Long?>("totalMillis")

    @Test
    fun `workers are saved and listed by name, crews saved keeping their creation date and deleted`() = runBlocking {
        // The name is trimmed but its case kept, and the invite email is trimmed and lowercased.
        val id = repo.upsertWorker(OfficeWorker(name = " beatriz Sanz ", inviteEmail = " Bea@Example.com ")).getOrThrow()
        // Upserting with an existing id updates that worker in place.
        repo.upsertWorker(OfficeWorker(id = "wk-luis", name = "Luis Pérez", active = false)).getOrThrow()
        val workers = repo.observeWorkers().within { list -> list.any { it.id == id } && list.any { it.id == "wk-luis" && !it.active } }
        // Name order ignores case: "beatriz Sanz" falls between "Ana" and "Luis".
        assertEquals(listOf("Ana García", "beatriz Sanz", "Luis Pérez", "Pedro Lahoz"), workers.map { it.name })
        assertEquals("bea@example.com", workers[1].inviteEmail)
        // wk-luis keeps its linked authUid even though the upsert did not pass one.
        assertEquals(SeedAccounts.WORKER_UID, workers[2].authUid)

        // Crew members are deduplicated and blank ids dropped, leaving just the one worker.
        val crewId = repo.upsertCrew(OfficeWorkCrew(name = "Equipo B", workerIds = listOf(id, id, ""))).getOrThrow()
        repo.upsertCrew(OfficeWorkCrew(id = "crew-a", name = "Equipo A", workerIds = listOf("wk-luis"))).getOrThrow()
        val crews = repo.observeCrews().within { list -> list.size == 2 && list.single { it.id == "crew-a" }.workerIds == listOf("wk-luis") }
        assertEquals(listOf(id), crews.single { it.id == crewId }.workerIds)
        // Upserting the existing crew keeps its seeded createdAtMillis.
        assertEquals(1_796_536_000_000L, ownerDoc("workCrews", "crew-a").get().get<Long?>("createdAtMillis"))

        repo.deleteCrew(crewId).getOrThrow()
        assertEquals(listOf("crew-a"), repo.observeCrews().within { it.size == 1 }.map { it.id })
    }

    @Test
    fun `a manual work log is added, retimed, reviewed and deleted, and the work total follows`() = runBlocking {
        val start = 1_797_000_000_000L
        // The seed gives this budget a clocked total; !! fails the test if that is missing.
        val before = workTotal("b-finished-cuadro")!!
        val id = repo.createManualLog("wk-pedro", "Pedro Lahoz", "b-finished-cuadro", "Cambio de cuadro eléctrico", start, start + 2 * hour)
            .getOrThrow()
        val log = repo.observeWorkLogs().within { list -> list.any { it.id == id } }.first()
        assertEquals(id, log.id)
        assertEquals(2 * hour, log.durationMillis)
        // A manual entry is created already reviewed.
        assertTrue(log.manualEntry && log.reviewed)
        assertEquals(before + 2 * hour, workTotal("b-finished-cuadro"))

        // Retiming recomputes the duration to 3 h and trims the notes. The budget total moves by
        // the difference of one hour.
        repo.updateLogTimes(id, start, start + 3 * hour, notes = " Corregido ").getOrThrow()
        repo.setLogReviewed("log-2", true).getOrThrow()
        repo.setLogReviewed("log-1", false).getOrThrow()
        val logs = repo.observeWorkLogs().within { list -> list.first().durationMillis == 3 * hour }.associateBy { it.id }
        assertEquals("Corregido", logs.getValue(id).notes)
        assertTrue(logs.getValue("log-2").reviewed)
        assertFalse(logs.getValue("log-1").reviewed)
        // Un-reviewing a log clears reviewedAtMillis.
        assertEquals(null, logs.getValue("log-1").reviewedAtMillis)
        assertEquals(before + 3 * hour, workTotal("b-finished-cuadro"))

        repo.deleteLog(id).getOrThrow()
        assertEquals(setOf("log-1", "log-2"), repo.observeWorkLogs().within { it.size == 2 }.map { it.id }.toSet())
        // Deleting the manual log takes its three hours back off the total.
        assertEquals(before, workTotal("b-finished-cuadro"))
    }

    @Test
    fun `force-closing a live presence logs its time for review and ends it`() = runBlocking {
        // The seed has exactly one live presence, belonging to the worker account.
        val live = repo.observeActivePresence().within().single()
        assertEquals(SeedAccounts.WORKER_UID, live.authUid)
        // Closes the presence 90 minutes after it started.
        repo.forceClosePresence(live, live.startedAtMillis + 90 * 60_000L).getOrThrow()

        assertTrue(repo.observeActivePresence().within { it.isEmpty() }.isEmpty())
        // The forced-close log lists first among the three logs.
        val log = repo.observeWorkLogs().within { it.size == 3 }.first()
        assertEquals(live.startedAtMillis, log.startedAtMillis)
        assertEquals(90 * 60_000L, log.durationMillis)
        assertEquals("b-accepted-cocina", log.budgetId)
        assertEquals("crew-a", log.crewId)
        // A forced close is logged unreviewed, and its 90 minutes go to the presence's budget
        // total.
        assertFalse(log.reviewed)
        assertEquals(90 * 60_000L, workTotal("b-accepted-cocina"))
    }
}
