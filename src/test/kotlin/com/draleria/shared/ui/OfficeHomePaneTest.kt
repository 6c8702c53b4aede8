/*
 * Composes Inicio (OfficeHomePane) over the seed after moving the seed's job, visit and send dates
 * relative to today. The tests check the dashboard's counts, alerts, calendar and lists, and where
 * each click sends the shell. The seven mutableStateOf fields are the navigation states that the
 * open functions write: nav() reads six of them after each click, and tick counts open requests.
 * showHome collects budgets from OfficeBudgetRepository into local state as the shell does, and
 * the pane gets no other list passed in. The failing-feed and signed-out tests check that each
 * list falls back to its own empty message.
 */
package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeAuthRepository
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.YearMonth
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Inicio on the seed, with the shell's navigation states bound to it as OfficeShell binds them. */
class OfficeHomePaneTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val ui = createComposeRule()

    private val section = mutableStateOf(OfficeSection.Home)
    private val statusFilter = mutableStateOf<String?>(null)
    private val focus = mutableStateOf<String?>(null)
    private val payments = mutableStateOf(false)
    private val billing = mutableStateOf(false)
    private val category = mutableStateOf<String?>(null)
    /**
     * Counts navigation requests; one click on a pipeline tile raises it from 0 to 1.
     */
    private val tick = mutableStateOf(0)

    // The seed's dates are absolute; these place its jobs, visits and sends around the real today.
    private val today = CivilDate.today()
    /** Nave: 5 days, on site since four days ago, so it ends today. */
    private val naveDays = (-4..0).map { today.plusDays(it) }
    /** Cocina: 3 days from tomorrow, so in a month's last days it runs into the next month. */
    private val cocinaDays = (1..3).map { today.plusDays(it) }

    /**
     * Every weekday a working day, so the jobs' days are consecutive calendar days whatever today's
     * weekday; the two accepted jobs, the two scheduled visits and the sent budget moved to today.
     */
    @Before
    fun moveTheSeedsDatesAroundToday() = runBlocking {
        val owner = Firebase.firestore.collection("users").document(SeedAccounts.OWNER_UID)
        // The values 1 to 7 make all seven weekdays working days, so five working days from four
        // days ago end exactly today.
        owner.update(mapOf("workingWeekdays" to (1..7).toList()))
        // One hour in milliseconds, 3 600 000.
        val hour = 60L * 60 * 1000
        // Each job starts a few hours into its first day rather than exactly at the day's start.
        owner.collection("budgets").document("b-accepted-nave").update(mapOf("startDateMillis" to naveDays.first().toEpochMillis() + 7 * hour))
        owner.collection("budgets").document("b-accepted-cocina").update(mapOf("startDateMillis" to cocinaDays.first().toEpochMillis() + 7 * hour))
        // Sent twelve days ago, so this budget's alert shows its age after Hace.
        owner.collection("budgets").document("b-sent-escalera").update(mapOf("sentAtMillis" to today.plusDays(-12).toEpochMillis() + 7 * hour))
        // Both visits lie in the future, two and seven days ahead, so both are listed as upcoming.
        owner.collection("visitAppointments").document("vis-1").update(mapOf("startAtMillis" to today.plusDays(2).toEpochMillis() + 17 * hour))
        owner.collection("visitAppointments").document("vis-2").update(mapOf("startAtMillis" to today.plusDays(7).toEpochMillis() + 10 * hour))
    }

    /** The budgets come as the shell reads them; signed out, the shell is never shown, so none are read. */
    private fun showHome(readBudgets: Boolean = true) = ui.setContent {
        // remember keeps one list state across recompositions; it stays empty until the collector
        // fills it.
        val budgets = remember { mutableStateOf<List<Budget>>(emptyList()) }
        if (readBudgets) LaunchedEffect(Unit) {
            // Errors in the flow go to shellBudgetsCatch with the same state, as the shell handles
            // them.
            OfficeBudgetRepository().observeBudgets().catch { shellBudgetsCatch(this, it, budgets) }.collect(BudgetsCollector(budgets))
        }
        MaterialTheme {
            // Each open function gets the same states the shell passes it, so a click writes the
            // fields that nav() reads.
            OfficeHomePane(
                budgets.value,
                OpenBudgetFunction(statusFilter, focus, payments, billing, category, tick, section),
                OpenBudgetsFunction(statusFilter, focus, payments, billing, category, tick, section),
                openBudgetPaymentsAction(statusFilter, focus, payments, billing, category, tick, section),
                openBillingAction(statusFilter, focus, payments, billing, category, tick, section),
                OpenFinishedWorksFunction(category, focus, payments, billing, section),
            )
        }
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first match and scrolls to it, because the home pane scrolls and later cards may
     * be off screen.
     */
    private fun node(text: String): SemanticsNodeInteraction = ui.onAllNodesWithText(text)[0].performScrollTo()

    private fun click(text: String) {
        node(text).performClick()
        // waitForIdle lets the click's state writes finish before nav() is read.
        ui.waitForIdle()
    }

    /** Where the last click took the shell: section, status filter, focused budget, payments, billing, category. */
    private fun nav() = listOf(section.value, statusFilter.value, focus.value, payments.value, billing.value, category.value)

    @Test
    fun pipelineCountsFollowTheDashboardOrderAndOpenBudgetsFilteredByStatus() {
        showHome()
        waitFor("Terminados")
        // Counts show zero until the budget flow delivers, so the test polls until Aceptados shows
        // 2 before checking every count.
        ui.waitUntil(10_000) { runCatching { node("Aceptados").assert(hasText("2")) }.isSuccess }
        val expected = mapOf("Por enviar" to "2", "Enviados" to "1", "Aceptados" to "2", "Terminados" to "2", "Rechazados" to "0", "Registro" to "0")
        expected.forEach { (label, count) -> node(label).assert(hasText(count)) }
        // Reads the tiles' left edges in officeDashboardOrder; if they equal their sorted copy,
        // the tiles run left to right in that order.
        val lefts = BudgetStatus.officeDashboardOrder.map { ui.onNodeWithText(BudgetStatus.filterLabel(it)).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(lefts.sorted(), lefts)

        click("Enviados")
        // Enviados opens Budgets filtered by sent, with no focus, payments, billing or category.
        assertEquals(listOf(OfficeSection.Budgets, "sent", null, false, false, null), nav())
        assertEquals(1, tick.value)
    }

    @Test
    fun alertsOpenTheirBudgetBillingOrPaymentsAndFinishedTilesTheirCategory() {
        showHome()
        waitFor("300,82 €")
        // The sent budget's alert shows its age.
        node("Alumbrado de escalera con detectores").assert(hasText("Hace ", substring = true))
        click("Alumbrado de escalera con detectores")
        assertEquals(listOf(OfficeSection.Budgets, null, "b-sent-escalera", false, false, null), nav())

        // 405,82 € is the finished job waiting for billing, and clicking it opens billing on that
        // budget.
        click("405,82 €")
        assertEquals(listOf(OfficeSection.Budgets, null, "b-finished-cuadro", false, true, null), nav())

        node("300,82 €").assert(hasText("Cambio de cuadro eléctrico")).assert(hasText("Jorge Sánchez · 611555666"))
        // 300,82 € is what remains to collect (405,82 + 45 of extras − 150 collected), and
        // clicking it opens payments on the same budget.
        click("300,82 €")
        assertEquals(listOf(OfficeSection.Budgets, null, "b-finished-cuadro", true, false, null), nav())

        node("Pendientes de cobro").assert(hasText("1"))
        // The Facturados tile opens Budgets by the invoiced category rather than by status.
        click("Facturados")
        assertEquals(listOf(OfficeSection.Budgets, null, null, false, false, "invoiced"), nav())
    }

    @Test
    fun calendarShowsJobsOnWorkingDaysMovesMonthsListsADayAndOpensAJob() {
        showHome()
        val month = YearMonth.current()
        val inMonth = WorkSchedule.daysInMonth(month).toSet()
        val inNextMonth = WorkSchedule.daysInMonth(month.next()).toSet()
        // Both jobs in this month, unless today is one of its last days and Cocina starts in the next.
        val monthJobs = if (cocinaDays.any { it in inMonth }) 2 else 1
        val nextMonthJobs = if (cocinaDays.any { it in inNextMonth }) 1 else 0
        // A day of Cocina this month (Nave's today if none), and a free day; both 3 or more, so no count shares their text.
        val busyDay = cocinaDays.lastOrNull { it in inMonth } ?: today
        val freeDay = inMonth.first { it.day >= 3 && it !in naveDays && it !in cocinaDays }
        waitFor("Este mes · $monthJobs")
        node(month.label())
        // Nave ends today, so it is the only job of today.
        waitFor("Obras de hoy · 1")
        node("Hoy").assert(hasText("Nave: línea trifásica"))
        // Cocina starts tomorrow, so it appears under its start date.
        node("Desde ${WorkSchedule.formatShort(cocinaDays.first())}").assert(hasText("Cocina: circuitos y enchufes"))

        // Selecting a day lists that day's jobs.
        click("${busyDay.day}")
        waitFor("${WorkSchedule.formatShort(busyDay)} · 1 obra")
        click("${freeDay.day}")
        waitFor("${WorkSchedule.formatShort(freeDay)} · Sin obras")
        // Clicking the selected day again clears the selection, and the month summary returns.
        click("${freeDay.day}")
        waitFor("Este mes · $monthJobs")

        ui.onNodeWithContentDescription("Mes siguiente").performClick()
        waitFor(month.next().label())
        // The next month shows 0 obras or its own count, depending on whether Cocina runs into it.
        node(if (nextMonthJobs == 0) "0 obras" else "Este mes · $nextMonthJobs")
        ui.onNodeWithContentDescription("Mes anterior").performClick()
        waitFor(month.label())

        click("Cocina: circuitos y enchufes")
        assertEquals(listOf(OfficeSection.Budgets, null, "b-accepted-cocina", false, false, null), nav())
        // The Hoy row opens Nave, today's job.
        click("Hoy")
        assertEquals("b-accepted-nave", focus.value)
    }

    @Test
    fun showsWhoIsOnSiteRecentFichajesVisitsAndTheClientCount() {
        showHome()
        // The client count shows the pane read its own lists.
        waitFor("3 clientes")
        node("En obra ahora · 1")
        node("Luis Pérez")
        node("Cocina: circuitos y enchufes · Equipo A")
        node("Últimos fichajes · 2")
        node("Pedro Lahoz")
        node("Próximas visitas · 2")
        node("Laura Gil")
        node("Av. Goya 20, 3ºB, Zaragoza")
        assertTrue(ui.onAllNodesWithText("C/ San Vicente 3, Calatayud").fetchSemanticsNodes().isEmpty(), "a done visit is not listed")
    }

    @Test
    fun aFailingFeedLeavesOnlyItsListEmpty() {
        // A visit whose duration is not a number fails the whole visits feed when it is read.
        runBlocking {
            Firebase.firestore.collection("users").document(SeedAccounts.OWNER_UID).collection("visitAppointments")
                .document("vis-broken").set(mapOf("startAtMillis" to 1L, "durationMinutes" to mapOf("bad" to true)))
        }
        showHome()
        waitFor("3 clientes")
        // The visits list shows its empty message while the other lists still show their seed
        // rows.
        node("No hay visitas programadas.")
        node("Pedro Lahoz")
        node("En obra ahora · 1")
        node("300,82 €")
    }

    @Test
    fun signedOutEveryFeedFallsBackToEmptyWithoutFailing() {
        // Logs out before composing, so every list the pane reads runs with no user.
        runBlocking { OfficeAuthRepository().logout() }
        // Budgets are not collected, since the shell is not shown when signed out.
        showHome(readBudgets = false)
        waitFor("0 clientes")
        listOf("Nadie ha fichado entrada.", "Aún no hay fichajes.", "No hay visitas programadas.", "No hay cobros pendientes.", "Ninguna obra hoy.")
            .forEach { node(it) }
        // With no budgets, every pipeline count is 0.
        node("Por enviar").assert(hasText("0"))
    }
}
