/*
 * Builds the office start page from two inputs. The first is the budget list passed in, from which
 * counts, alert lists and the job schedule are derived in remember blocks keyed on that list. The
 * second is five live feeds opened in LaunchedEffect blocks on entry, each collected by a
 * collector built around its own remembered state. Every card goes through HomeSection, every line
 * through HomeRow and every tappable number through HomeCountTile, and each tap calls one of the
 * callbacks instead of navigating itself. All state here is remembered inside the composable, so
 * when the pane leaves composition the feeds are cancelled and the calendar month and selected day
 * are lost; returning to the pane starts them again.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeClientRepository
import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.data.OfficeStaffRepository
import com.draleria.shared.data.OfficeVisitAppointmentRepository
import com.draleria.shared.data.buildAwaitingReplyAlerts
import com.draleria.shared.data.buildPendingInvoiceAlerts
import com.draleria.shared.data.buildTodayAndUpcomingJobs
import com.draleria.shared.data.dashboardPipelineCounts
import com.draleria.shared.data.formatSentAgeLabel
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.model.Client
import com.draleria.shared.model.FinishedWorksCategory
import com.draleria.shared.model.OfficeOnSitePresence
import com.draleria.shared.model.OfficeOnSiteWorkLog
import com.draleria.shared.model.PendingPaymentAlert
import com.draleria.shared.model.VisitAppointment
import com.draleria.shared.model.VisitAppointmentStatus
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.DEFAULT_WORKING_WEEKDAYS
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.YearMonth
import com.draleria.shared.schedule.platformFormatDateTime
import com.draleria.shared.schedule.platformFormatTimeHm
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import java.util.Locale

/**
 * Inicio: the day's picture of the business. The budgets come from the shell ([budgets]); the
 * visits, clients, presence, fichajes and pending payments are read here, each feed with its own
 * error fallback, so one failing feed leaves only its list empty. Every click goes out through the
 * shell's navigation callbacks.
 */
@Composable
fun OfficeHomePane(
    budgets: List<Budget>,
    onOpenBudget: (String) -> Unit,
    onOpenBudgets: (String?) -> Unit,
    onOpenBudgetPayments: (String) -> Unit,
    onOpenBilling: (String) -> Unit,
    onOpenFinishedWorks: (String) -> Unit,
) {
    // One staff repository instance serves both the presence feed and the work-log feed; the other
    // repositories are created inside their effects each time those effects launch.
    val staffRepo = remember { OfficeStaffRepository() }
    // Starts at DEFAULT_WORKING_WEEKDAYS and is replaced when the stored weekdays are read; it is
    // a key of the jobs remember, so that replacement recomputes the schedule.
    val workingWeekdays = remember { mutableStateOf(DEFAULT_WORKING_WEEKDAYS) }
    val appointments = remember { mutableStateOf<List<VisitAppointment>>(emptyList()) }
    val clients = remember { mutableStateOf<List<Client>>(emptyList()) }
    // Kept apart from clients and given to the same collector; the Clientes card shows
    // clientsCount, not clients.size.
    val clientsCount = remember { mutableStateOf(0) }
    val livePresence = remember { mutableStateOf<List<OfficeOnSitePresence>>(emptyList()) }
    val recentLogs = remember { mutableStateOf<List<OfficeOnSiteWorkLog>>(emptyList()) }
    val pendingPayments = remember { mutableStateOf<List<PendingPaymentAlert>>(emptyList()) }
    // The calendar opens on the current month; the arrows step it with previous() and next().
    val calendarYearMonth = remember { mutableStateOf(YearMonth.current()) }
    // Null means no day is selected.
    val calendarSelectedDay = remember { mutableStateOf<CivilDate?>(null) }

    // The repositories read the signed-in uid when called, so each call sits inside flow {} and a
    // failure there reaches the feed's fallback too.
    LaunchedEffect(Unit) { workingWeekdays.value = OfficeBudgetRepository().readWorkingWeekdays() }
    // catch hands the FlowCollector and the throwable to the fallback, so the fallback can emit
    // into the same stream; collect then passes each list to the collector built on appointments.
    LaunchedEffect(Unit) {
        flow { emitAll(OfficeVisitAppointmentRepository().observeAppointments()) }
            .catch { AppointmentsErrorFallback()(this, it) }
            .collect(AppointmentsCollector(appointments))
    }
    // Same shape for clients, but the collector is given both the list state and the count state.
    LaunchedEffect(Unit) {
        flow { emitAll(OfficeClientRepository().observeClients()) }
            .catch { ClientsErrorFallback()(this, it) }
            .collect(HomeClientsCollector(clients, clientsCount))
    }
    // Presence comes from the shared staffRepo; onSite below filters this list again on isActive.
    LaunchedEffect(Unit) {
        flow { emitAll(staffRepo.observeActivePresence()) }
            .catch { LivePresenceErrorFallback()(this, it) }
            .collect(LivePresenceCollector(livePresence))
    }
    // Work logs for Últimos fichajes; every log the feed emits becomes a row, and no cap is
    // applied here.
    LaunchedEffect(Unit) {
        flow { emitAll(staffRepo.observeWorkLogs()) }
            .catch { RecentLogsErrorFallback()(this, it) }
            .collect(RecentLogsCollector(recentLogs))
    }
    // Keyed on budgets and clients.value: when either changes, Compose cancels the running
    // collection and calls observePendingPayments again with the new lists. Until clients first
    // arrive, it runs with an empty client list.
    LaunchedEffect(budgets, clients.value) {
        flow { emitAll(OfficeFinanceRepository().observePendingPayments(budgets, clients.value)) }
            .catch { PendingPaymentsErrorFallback()(this, it) }
            .collect(PendingPaymentsCollector(pendingPayments))
    }

    // remember compares keys with equals, so these three are recomputed only when the budgets list
    // changes, not on every feed emission that recomposes the page.
    val counts = remember(budgets) { dashboardPipelineCounts(budgets) }
    val awaiting = remember(budgets) { buildAwaitingReplyAlerts(budgets) }
    val pendingInvoice = remember(budgets) { buildPendingInvoiceAlerts(budgets) }
    // Depends on both budgets and working weekdays, so it is computed first with the defaults and
    // again when readWorkingWeekdays returns.
    val jobs = remember(budgets, workingWeekdays.value) { WorkSchedule.scheduledJobs(budgets, workingWeekdays.value) }
    // Splits jobs into today's rows and later rows; both lists are rebuilt only when jobs changes.
    val (todayJobs, upcomingJobs) = remember(jobs) { buildTodayAndUpcomingJobs(jobs) }
    // Not remembered: it is recalculated on every recomposition, so after the date changes the
    // cut-off moves at the next recomposition.
    val startOfToday = CivilDate.today().toEpochMillis()
    // Keeps SCHEDULED visits whose start is not before startOfToday. A visit earlier today stays
    // listed even after its time has passed, and any other status drops out.
    val nextVisits = appointments.value.filter {
        it.status == VisitAppointmentStatus.SCHEDULED && it.startAtMillis >= startOfToday
    }
    // Only entries with isActive set are shown in En obra ahora and counted in its header.
    val onSite = livePresence.value.filter { it.isActive }

    // The whole page scrolls as one, and the lists are plain loops, so every row is composed
    // whatever the list length.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        OfficePageHeader(
            title = "Inicio",
            subtitle = "Presupuestos, obras, cobros y equipo de hoy.",
        )
        Spacer(Modifier.height(12.dp))
        // One tile per status in officeDashboardOrder, all sharing the width equally. A status
        // absent from counts shows 0, and a tap opens Presupuestos filtered by that status.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BudgetStatus.officeDashboardOrder.forEach { status ->
                HomeCountTile(
                    label = BudgetStatus.filterLabel(status),
                    count = counts[status] ?: 0,
                    accent = OfficeColors.teal,
                    onClick = { onOpenBudgets(status) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // Two columns weighted 1.3 to 1. After the 14dp gap, the left column takes 1.3/2.3, about
        // 57% of the width, and the right one the remaining 43%.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.weight(1.3f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The calendar shows the same jobs as the two job sections. Tapping the selected
                // day again sets the selection back to null, tapping another day moves it, and
                // tapping a job opens its budget.
                OfficeWorkCalendarCard(
                    yearMonth = calendarYearMonth.value,
                    workingWeekdays = workingWeekdays.value,
                    jobs = jobs,
                    selectedDay = calendarSelectedDay.value,
                    onPreviousMonth = { calendarYearMonth.value = calendarYearMonth.value.previous() },
                    onNextMonth = { calendarYearMonth.value = calendarYearMonth.value.next() },
                    onDayClick = { d -> calendarSelectedDay.value = if (calendarSelectedDay.value == d) null else d },
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    onJobClick = { onOpenBudget(it.budgetId) },
                )
                // Rows come from buildTodayAndUpcomingJobs, and each tag is the row's startLabel.
                HomeSection("Obras de hoy", todayJobs.size, "Ninguna obra hoy.") {
                    todayJobs.forEach { row ->
                        HomeRow(row.job.title, row.job.clientName, row.startLabel, OfficeColors.teal) { onOpenBudget(row.job.budgetId) }
                    }
                }
                HomeSection("Próximas obras", upcomingJobs.size, "Sin obras en los próximos días.") {
                    upcomingJobs.forEach { row ->
                        HomeRow(row.job.title, row.job.clientName, row.startLabel, OfficeColors.muted) { onOpenBudget(row.job.budgetId) }
                    }
                }
                // The tag is the age since sending, from formatSentAgeLabel; the days threshold is
                // applied inside buildAwaitingReplyAlerts, and the empty text only names it.
                HomeSection("Esperando respuesta", awaiting.size, "Ningún presupuesto lleva más de 3 días sin respuesta.") {
                    awaiting.forEach { alert ->
                        HomeRow(alert.title, alert.clientName, formatSentAgeLabel(alert.sentAtMillis), OfficeColors.copper) { onOpenBudget(alert.budgetId) }
                    }
                }
                // Unlike the other budget rows, a tap here opens the billing view of the budget.
                HomeSection("Pendientes de facturar", pendingInvoice.size, "Nada pendiente de facturar.") {
                    pendingInvoice.forEach { alert ->
                        HomeRow(alert.title, alert.clientName, formatHomeMoney(alert.totalAmount), OfficeColors.teal) { onOpenBilling(alert.budgetId) }
                    }
                }
                // Both the size and the rows come from the pending-payments feed, which stays
                // empty until that feed emits.
                HomeSection("Cobros pendientes", pendingPayments.value.size, "No hay cobros pendientes.") {
                    // The detail joins client name and phone with " · " and drops blank parts:
                    // with a blank phone only the name shows, and with both blank HomeRow omits
                    // the detail line.
                    pendingPayments.value.forEach { alert ->
                        HomeRow(
                            alert.title,
                            listOf(alert.clientName, alert.phone).filter { it.isNotBlank() }.joinToString(" · "),
                            formatHomeMoney(alert.pendienteCobro),
                            OfficeColors.danger,
                        ) { onOpenBudgetPayments(alert.budgetId) }
                    }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // A null count hides the header count and always draws the content, so the empty
                // text is never shown.
                HomeSection("Obras terminadas", null, "") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The first tile counts the pending-payments feed, while the other two
                        // count budgets by BudgetStatus predicates, so the three numbers come from
                        // different sources and can change at different times.
                        listOf(
                            FinishedWorksCategory.PENDING_PAYMENT to pendingPayments.value.size,
                            FinishedWorksCategory.PENDING_INVOICE to budgets.count { BudgetStatus.isPendingInvoice(it) },
                            FinishedWorksCategory.INVOICED to budgets.count { BudgetStatus.isInvoicedWork(it) },
                        ).forEach { (category, count) ->
                            HomeCountTile(
                                label = FinishedWorksCategory.label(category),
                                count = count,
                                accent = OfficeColors.copper,
                                onClick = { onOpenFinishedWorks(category) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                // Presence rows get no onClick, so they are not tappable; a blank worker name
                // shows as Operario.
                HomeSection("En obra ahora", onSite.size, "Nadie ha fichado entrada.") {
                    onSite.forEach { p ->
                        HomeRow(
                            p.workerName.ifBlank { "Operario" },
                            listOf(p.budgetTitle, p.crewName).filter { it.isNotBlank() }.joinToString(" · "),
                            "Desde ${platformFormatTimeHm(p.startedAtMillis)}",
                            OfficeColors.teal,
                        )
                    }
                }
                // The tag is the start date and time followed by the end time only, so a log
                // ending on a later day shows just the end's clock time.
                HomeSection("Últimos fichajes", recentLogs.value.size, "Aún no hay fichajes.") {
                    recentLogs.value.forEach { log ->
                        HomeRow(
                            log.workerName.ifBlank { "Operario" },
                            log.budgetTitle,
                            "${platformFormatDateTime(log.startedAtMillis)} – ${platformFormatTimeHm(log.endedAtMillis)}",
                            OfficeColors.muted,
                        )
                    }
                }
                // Rows come from nextVisits above; the detail is address and city joined with ",
                // ", skipping blank parts.
                HomeSection("Próximas visitas", nextVisits.size, "No hay visitas programadas.") {
                    nextVisits.forEach { visit ->
                        HomeRow(
                            visit.clientName.ifBlank { "Sin cliente" },
                            listOf(visit.address, visit.city).filter { it.isNotBlank() }.joinToString(", "),
                            platformFormatDateTime(visit.startAtMillis),
                            OfficeColors.teal,
                        )
                    }
                }
                // Singular for exactly 1; a count of 0 reads "0 clientes".
                HomeSection("Clientes", null, "") {
                    Text(
                        text = if (clientsCount.value == 1) "1 cliente" else "${clientsCount.value} clientes",
                        color = OfficeColors.ink,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/** A clickable count with its label, for the budget statuses and the finished-works categories. */
@Composable
private fun HomeCountTile(label: String, count: Int, accent: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Order matters here. The chrome clips to the card shape before clickable, so the press ripple
    // stays inside the rounded card, and padding comes last, so the padded area is tappable too.
    Column(
        modifier = modifier
            .officeCardChrome()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // A zero count falls back to the muted colour.
        Text(
            text = "$count",
            color = if (count > 0) accent else OfficeColors.muted,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // The label wraps to at most two lines and is cut with an ellipsis beyond that.
        Text(label, color = OfficeColors.muted, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A card with a title (and its count), showing [emptyText] when [count] is 0. */
@Composable
private fun HomeSection(title: String, count: Int?, emptyText: String, content: @Composable ColumnScope.() -> Unit) {
    // Title and body share one full-width OfficePanel card.
    OfficePanel(Modifier.fillMaxWidth()) {
        // With a count the title reads like "Próximas obras · 2"; with null it is the bare title.
        Text(
            text = if (count == null) title else "$title · $count",
            color = OfficeColors.ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(8.dp))
        // Only an exact 0 swaps in emptyText; null counts and positive counts both draw the
        // content.
        if (count == 0) {
            Text(emptyText, color = OfficeColors.muted, style = MaterialTheme.typography.bodySmall)
        } else {
            // The caller's content lambda is laid out with rows spaced 6dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
        }
    }
}

/** One line of a section: title and detail on the left, a tag on the right; clickable with [onClick]. */
@Composable
private fun HomeRow(title: String, detail: String, tag: String, tagColor: Color, onClick: (() -> Unit)? = null) {
    // then() adds clickable only when onClick is given, so rows without a callback get no ripple
    // or click handling; padding after it keeps the vertical inset inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width left over after the tag, so the tag is not
        // squeezed and long titles are ellipsized instead.
        Column(Modifier.weight(1f)) {
            Text(title, color = OfficeColors.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank detail is skipped, leaving a single-line row.
            if (detail.isNotBlank()) {
                Text(detail, color = OfficeColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The tag has no maxLines and keeps its natural width.
        Text(tag, color = tagColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
    }
}

/** 301.82 gives "301,82 €". */
private fun formatHomeMoney(value: Double): String = String.format(Locale.forLanguageTag("es-ES"), "%.2f €", value)
