/*
 * Hosts the office window: a side bar listing each OfficeSection, and a content area that swaps in
 * the chosen section's pane. OfficeShell owns the navigation state (section, status filter,
 * focused budget, payments and billing flags, finished-works category and a tick counter). It also
 * owns the live budget list, observed once and shared with Inicio and Visitas. The top-level open
 * functions write that state, and each clears the focus and view flags it does not set, so one
 * navigation does not inherit another's focused budget or open view. The Budgets branch reads
 * these fields to choose between FinishedWorksDesktopPane and BudgetsPane.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draleria.shared.data.OfficeAccess
import com.draleria.shared.data.OfficeAuthRepository
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeSession
import com.draleria.shared.data.PlanLimits
import com.draleria.shared.model.Budget
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/** The side bar over [OfficeSection] with the chosen section's pane beside it. */
@Composable
internal fun OfficeShell(authRepo: OfficeAuthRepository, access: OfficeAccess) {
    // Used only to launch sign-out from the button's click handler.
    val scope = rememberCoroutineScope()
    // The shell opens on Inicio.
    val section = remember { mutableStateOf(OfficeSection.Home) }
    // This field and the focus, flags, category and tick below it are read in the Budgets branch.
    val budgetsStatusFilter = remember { mutableStateOf<String?>(null) }
    val focusBudgetId = remember { mutableStateOf<String?>(null) }
    val openPayments = remember { mutableStateOf(false) }
    val openBilling = remember { mutableStateOf(false) }
    val finishedWorksCategory = remember { mutableStateOf<String?>(null) }
    // Incremented by focusBudget and openBudgets on every call, so BudgetsPane receives a changed
    // navTick even when the same budget or filter is opened twice in a row.
    val budgetsNavTick = remember { mutableStateOf(0) }
    // Empty until the first emission; Inicio and Visitas both draw from this one subscription.
    val liveBudgets = remember { mutableStateOf<List<Budget>>(emptyList()) }
    // The site plan takes the whole window: the side bar hides while it is shown.
    val sitePlanFullscreen = remember { mutableStateOf(false) }
    // The navigation callbacks the panes are handed, each bound once to the states above.
    val onOpenBudget = remember { OpenBudgetFunction(budgetsStatusFilter, focusBudgetId, openPayments, openBilling, finishedWorksCategory, budgetsNavTick, section) }
    // remember without keys keeps each callback the same object across recompositions, so the
    // panes are handed unchanged parameters.
    val onOpenBudgets = remember { OpenBudgetsFunction(budgetsStatusFilter, focusBudgetId, openPayments, openBilling, finishedWorksCategory, budgetsNavTick, section) }
    val onOpenBudgetPayments = remember { openBudgetPaymentsAction(budgetsStatusFilter, focusBudgetId, openPayments, openBilling, finishedWorksCategory, budgetsNavTick, section) }
    val onOpenBilling = remember { openBillingAction(budgetsStatusFilter, focusBudgetId, openPayments, openBilling, finishedWorksCategory, budgetsNavTick, section) }
    // The finished-works callback is built without the status filter or the tick.
    val onOpenFinishedWorks = remember { OpenFinishedWorksFunction(finishedWorksCategory, focusBudgetId, openPayments, openBilling, section) }
    // Runs once for as long as the shell stays in composition. The catch handler is also given
    // liveBudgets, and collection passes each emitted list to the collector built on it.
    LaunchedEffect(Unit) {
        OfficeBudgetRepository().observeBudgets()
            .catch { shellBudgetsCatch(this, it, liveBudgets) }
            .collect(BudgetsCollector(liveBudgets))
    }
    Row(Modifier.fillMaxSize().background(OfficeColors.Mist)) {
        // The side bar is left out while sitePlanFullscreen is true; here only BudgetsPane's
        // onSitePlanFullscreen callback changes that flag.
        if (!sitePlanFullscreen.value) Column(Modifier.width(220.dp).fillMaxHeight().background(OfficeColors.SlateDeep).padding(vertical = 16.dp)) {
            Text(
                "Oficina",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            // Entries appear in declaration order. A side-bar click sets only section and leaves
            // filter, focus and category as the last navigation left them. For example, after
            // opening finished works, leaving, and clicking Presupuestos, FinishedWorksDesktopPane
            // shows again.
            OfficeSection.entries.forEach { entry ->
                val selected = section.value == entry
                Text(
                    entry.label,
                    color = if (selected) Color.White else Color.White.copy(alpha = 0.72f),
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (selected) OfficeColors.Teal else Color.Transparent)
                        .clickable { section.value = entry }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
            // Takes the free height, so sign-out sits at the bottom of the bar.
            Spacer(Modifier.weight(1f))
            // Sign-out runs before OfficeSession.clear() in the same coroutine; if shellSignOut
            // throws, clear is not reached.
            TextButton(
                onClick = { scope.launch { shellSignOut(authRepo); OfficeSession.clear() } },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) { Text("Cerrar sesión", color = Color.White) }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // The notice bar appears only when accessNotice returns text.
            accessNotice(access)?.let {
                Text(
                    it,
                    color = OfficeColors.Ink,
                    modifier = Modifier.fillMaxWidth().background(OfficeColors.MistWarm).padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }
            // The chosen pane fills the remaining height inside 20dp padding.
            Box(Modifier.weight(1f).fillMaxWidth().padding(20.dp)) {
                when (section.value) {
                    // Inicio gets the shell's live budgets and all five navigation callbacks.
                    OfficeSection.Home -> OfficeHomePane(liveBudgets.value, onOpenBudget, onOpenBudgets, onOpenBudgetPayments, onOpenBilling, onOpenFinishedWorks)
                    OfficeSection.Clients -> ClientsPane(onOpenBudget = onOpenBudget)
                    // A non-null finishedWorksCategory takes priority over the budget list.
                    // onClose sets it to null, and the next recomposition shows BudgetsPane with
                    // the filter and focus still in place.
                    OfficeSection.Budgets -> if (finishedWorksCategory.value != null) FinishedWorksDesktopPane(
                        initialCategory = finishedWorksCategory.value,
                        onClose = { finishedWorksCategory.value = null },
                        onOpenPayments = onOpenBudgetPayments,
                        onOpenBilling = onOpenBilling,
                    ) else BudgetsPane(
                        statusFilter = budgetsStatusFilter.value,
                        focusBudgetId = focusBudgetId.value,
                        openPayments = openPayments.value,
                        openBilling = openBilling.value,
                        navTick = budgetsNavTick.value,
                        onSitePlanFullscreen = { sitePlanFullscreen.value = it },
                    )
                    // Visitas shares the same live budget list.
                    OfficeSection.Visits -> VisitsPane(liveBudgets.value, onOpenBudget)
                    OfficeSection.Personal -> PersonalDesktopPane()
                    OfficeSection.Stock -> StockDesktopPane()
                    OfficeSection.Gestoria -> GestoriaPane()
                    OfficeSection.Catalog -> CatalogDesktopPane()
                    OfficeSection.Settings -> SettingsDesktopPane()
                    else -> Text(
                        section.value.label,
                        style = MaterialTheme.typography.headlineSmall,
                        color = OfficeColors.Ink,
                        modifier = Modifier.align(Alignment.TopStart),
                    )
                }
            }
        }
    }
}

/** The line shown above the panes for a read-only grace period and for the free plan. */
private fun accessNotice(access: OfficeAccess): String? = when (access) {
    is OfficeAccess.ReadOnlyGrace ->
        "Oficina en solo lectura: te quedan ${access.daysLeft} días. Renueva Pro en la app del móvil para editar."
    // FreeLimited is compared by equality, and ReadOnlyGrace by type because its text needs
    // daysLeft; any other access gives null and no bar.
    OfficeAccess.FreeLimited ->
        "Plan gratuito: hasta ${PlanLimits.FREE_DRAFT_LIMIT} borradores y ${PlanLimits.FREE_SENT_LIMIT} envíos. Pasa a Pro en la app del móvil para quitar los límites."
    else -> null
}

/** Opens Presupuestos with one budget focused; [payments] or [billing] opens that view of it. */
private fun focusBudget(
    statusFilter: MutableState<String?>,
    focusBudgetId: MutableState<String?>,
    openPayments: MutableState<Boolean>,
    openBilling: MutableState<Boolean>,
    finishedWorksCategory: MutableState<String?>,
    navTick: MutableState<Int>,
    section: MutableState<OfficeSection>,
    budgetId: String,
    payments: Boolean,
    billing: Boolean,
) {
    // Clears any status filter so it does not apply to the focused budget.
    statusFilter.value = null
    // Needed because the Budgets branch shows FinishedWorksDesktopPane while this is non-null,
    // which would hide the focused budget.
    finishedWorksCategory.value = null
    focusBudgetId.value = budgetId
    // The three wrappers pass at most one of payments and billing as true.
    openPayments.value = payments
    openBilling.value = billing
    // Bumped on every focus; the section is switched last.
    navTick.value++
    section.value = OfficeSection.Budgets
}

/**
 * Focuses the budget with neither view flag set.
 */
internal fun openBudget(
    statusFilter: MutableState<String?>,
    focusBudgetId: MutableState<String?>,
    openPayments: MutableState<Boolean>,
    openBilling: MutableState<Boolean>,
    finishedWorksCategory: MutableState<String?>,
    navTick: MutableState<Int>,
    section: MutableState<OfficeSection>,
    budgetId: String,
) = focusBudget(statusFilter, focusBudgetId, openPayments, openBilling, finishedWorksCategory, navTick, section, budgetId, payments = false, billing = false)

/**
 * Focuses the budget with payments true and billing false.
 */
internal fun openBudgetPayments(
    statusFilter: MutableState<String?>,
    focusBudgetId: MutableState<String?>,
    openPayments: MutableState<Boolean>,
    openBilling: MutableState<Boolean>,
    finishedWorksCategory: MutableState<String?>,
    navTick: MutableState<Int>,
    section: MutableState<OfficeSection>,
    budgetId: String,
) = focusBudget(statusFilter, focusBudgetId, openPayments, openBilling, finishedWorksCategory, navTick, section, budgetId, payments = true, billing = false)

/**
 * Focuses the budget with billing true and payments false.
 */
internal fun openBilling(
    statusFilter: MutableState<String?>,
    focusBudgetId: MutableState<String?>,
    openPayments: MutableState<Boolean>,
    openBilling: MutableState<Boolean>,
    finishedWorksCategory: MutableState<String?>,
    navTick: MutableState<Int>,
    section: MutableState<OfficeSection>,
    budgetId: String,
) = focusBudget(statusFilter, focusBudgetId, openPayments, openBilling, finishedWorksCategory, navTick, section, budgetId, payments = false, billing = true)

/** Opens Presupuestos filtered by [filter] (null: every status), with nothing focused. */
internal fun openBudgets(
    statusFilter: MutableState<String?>,
    focusBudgetId: MutableState<String?>,
    openPayments: MutableState<Boolean>,
    openBilling: MutableState<Boolean>,
    finishedWorksCategory: MutableState<String?>,
    navTick: MutableState<Int>,
    section: MutableState<OfficeSection>,
    filter: String?,
) {
    // A null filter shows every status.
    statusFilter.value = filter
    focusBudgetId.value = null
    openPayments.value = false
    openBilling.value = false
    // Cleared for the same reason as in focusBudget: otherwise the finished-works pane would still
    // cover the list.
    finishedWorksCategory.value = null
    // Also bumped, so reopening the same filter still changes navTick.
    navTick.value++
    section.value = OfficeSection.Budgets
}

/** Opens the finished works of [category] inside Presupuestos. */
internal fun openFinishedWorks(
    finishedWorksCategory: MutableState<String?>,
    focusBudgetId: MutableState<String?>,
    openPayments: MutableState<Boolean>,
    openBilling: MutableState<Boolean>,
    section: MutableState<OfficeSection>,
    category: String,
) {
    // Sets the category that makes the Budgets branch show FinishedWorksDesktopPane. statusFilter
    // and navTick are left untouched, so closing that pane returns to BudgetsPane with the earlier
    // filter.
    finishedWorksCategory.value = category
    focusBudgetId.value = null
    openPayments.value = false
    openBilling.value = false
    section.value = OfficeSection.Budgets
}
