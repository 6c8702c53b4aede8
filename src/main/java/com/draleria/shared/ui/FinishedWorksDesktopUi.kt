/*
 * Shows finished works for the office desktop, split into three categories: pending payment,
 * pending invoice and invoiced. Budgets stream from OfficeBudgetRepository and pass through
 * FinishedWorksLatestTransform, which uses OfficeFinanceRepository to build them into
 * FinishedWorkRow values. These rows become the single source for three memoised, sorted lists.
 * The selected category picks which list the LazyColumn shows, and each pill shows its list's
 * count. Row cards hand the row's budget actions back to the caller through onOpenPayments and
 * onOpenBilling, and formatFinishedMoney renders every amount.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.model.FinishedWorksCategory

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

/**
 * A category outside the three known keys, including null, selects no pill, shows an empty list
 * and falls through to the "facturados" empty message.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun FinishedWorksDesktopPane(
    initialCategory: String? = "pending_invoice",
    onClose: () -> Unit,
    onOpenPayments: (budgetId: String) -> Unit,
    onOpenBilling: (budgetId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both repositories are remembered, so recomposition reuses one instance per pane instead of
    // building a new one each frame.
    val budgetRepo = remember { OfficeBudgetRepository() }
    val finance = remember { OfficeFinanceRepository() }
    // remember has no key, so initialCategory is read only on first composition and later changes
    // to the argument are ignored.
    var category by remember { mutableStateOf(initialCategory) }
    var rows by remember { mutableStateOf<List<FinishedWorkRow>>(emptyList()) }
    // Starts true so the spinner shows until the first row emission or an upstream failure clears
    // it.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once while the pane is in composition. The catch sits before flatMapLatest, so it
    // handles only failures of observeBudgets, not of the rows built from them.
    LaunchedEffect(Unit) {
        // flatMapLatest cancels a running transform when a newer budget list arrives, so rows
        // built from stale budgets cannot overwrite newer ones.
        budgetRepo.observeBudgets()
            .catch { error = it.message; loading = false }
            .flatMapLatest { budgets -> flow { FinishedWorksLatestTransform(finance).transform(this, budgets) } }
            .collect { updated ->
                rows = updated
                // Every emission replaces the whole list and clears any earlier error and the
                // loading state.
                loading = false
                error = null
            }
    }

    // remember(rows) recomputes only when a new rows list is assigned; sorting puts the largest
    // outstanding amount first.
    val pending = remember(rows) {
        rows.filter { it.hasPendingPayment }.sortedByDescending { it.pendienteCobro }
    }
    // The pending-payment filter uses hasPendingPayment, not BudgetStatus, so the three pill
    // counts need not add up to rows.size.
    val pendingInvoice = remember(rows) {
        rows.filter { BudgetStatus.isPendingInvoice(it.budget) }
            .sortedByDescending { it.obraTotal }
    }
    val invoiced = remember(rows) {
        rows.filter { BudgetStatus.isInvoicedWork(it.budget) }
            .sortedByDescending { it.obraTotal }
    }

    // The string keys here must match the pill keys and the empty-message keys below.
    val list = when (category) {
        "pending_invoice" -> pendingInvoice
        "pending_payment" -> pending
        "invoiced" -> invoiced
        else -> emptyList()
    }

    Column(
        modifier = modifier
            .fillMaxSize(),
    ) {
        OfficePageHeader(
            title = "Obras terminadas",
            subtitle = "Cobro y facturación de trabajos acabados",
        ) {
            TextButton(onClick = onClose) { Text("Cerrar") }
        }

        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each label pairs the category name with its list size, e.g. "… (3)".
            OfficeFilterPill(
                "${FinishedWorksCategory.label("pending_payment")} (${pending.size})",
                selected = category == "pending_payment",
                onClick = { category = "pending_payment" },
                accentColor = OfficeColors.danger,
            )
            OfficeFilterPill(
                "${FinishedWorksCategory.label("pending_invoice")} (${pendingInvoice.size})",
                selected = category == "pending_invoice",
                onClick = { category = "pending_invoice" },
                accentColor = OfficeColors.teal,
            )
            OfficeFilterPill(
                "${FinishedWorksCategory.label("invoiced")} (${invoiced.size})",
                selected = category == "invoiced",
                onClick = { category = "invoiced" },
                accentColor = Color(0xFF3D6BB3),
            )
        }

        Spacer(Modifier.height(14.dp))

        // After observeBudgets fails, catch ends the flow and the effect does not restart, so this
        // message stays until the pane leaves composition.
        error?.let { message ->
            Text(
                message,
                color = OfficeColors.danger,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        when {
            // Loading takes priority, so the empty message cannot flash before the first rows
            // arrive.
            loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = OfficeColors.teal)
            }
            list.isEmpty() -> Text(
                when (category) {
                    "pending_payment" -> "No hay trabajos pendientes de cobro."
                    "pending_invoice" -> "No hay trabajos pendientes de facturar."
                    else -> "Aún no hay trabajos marcados como facturados."
                },
                color = OfficeColors.muted,
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by budget.id keeps item identity across re-sorts; ids must be unique
                // within one list, because Compose rejects duplicate keys.
                items(list, key = { it.budget.id }) { row ->
                    FinishedWorkDesktopRow(
                        row = row,
                        showPending = category == "pending_payment",
                        onPayments = PaymentsClickAction(onOpenPayments, row),
                        onBilling = BillingClickAction(onOpenBilling, row),
                    )
                }
            }
        }
    }
}

/**
 * Renders one work as a card. Clicking anywhere on the card runs onBilling, the same action as the
 * "Facturar" button.
 */
@Composable
private fun FinishedWorkDesktopRow(
    row: FinishedWorkRow,
    showPending: Boolean,
    onPayments: () -> Unit,
    onBilling: () -> Unit,
) {
    val b = row.budget
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(6.dp, shape, clip = false)
            .clip(shape)
            .background(OfficeColors.paper)
            .border(1.dp, OfficeColors.line.copy(alpha = 0.85f), shape)
            .clickable(onClick = onBilling)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank or whitespace-only client name falls back to "Sin cliente".
        Text(
            b.clientName.takeIf(String::isNotBlank) ?: "Sin cliente",
            color = OfficeColors.ink,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            buildString {
                // With a display number the line reads like "12 · Cocina". Without one, only the
                // title is shown, with no separator.
                b.displayNumber?.let {
                    append(it)
                    append(" · ")
                }
                append(b.title.takeIf(String::isNotBlank) ?: "Sin título")
            },
            color = OfficeColors.muted,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A cent threshold hides extras that are zero apart from floating-point noise; 0.005 is
        // skipped and 0.01 is shown.
        if (row.extrasTotal > 0.009) {
            Text(
                "Presupuesto ${formatFinishedMoney(row.budget.totalAmount)} · " +
                    "Extras pactados ${formatFinishedMoney(row.extrasTotal)}",
                color = OfficeColors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            if (showPending) {
                "Pendiente: ${formatFinishedMoney(row.pendienteCobro)} · Obra: ${formatFinishedMoney(row.obraTotal)}"
            } else {
                "Total obra: ${formatFinishedMoney(row.obraTotal)}"
            },
            color = if (showPending) OfficeColors.danger else OfficeColors.ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onPayments, shape = RoundedCornerShape(12.dp)) {
                Text("Cobros")
            }
            OutlinedButton(onClick = onBilling, shape = RoundedCornerShape(12.dp)) {
                Text("Facturar")
            }
        }
    }
}

/**
 * Formats a euro amount with a comma decimal and two cents digits, and no thousands grouping.
 */
internal fun formatFinishedMoney(value: Double): String {
    // Rounds to whole cents first, e.g. 1234.567 gives 1234.57.
    val rounded = kotlin.math.round(value * 100.0) / 100.0
    // toLong truncates toward zero, so for -3.25 the whole part is -3 and the fraction is -0.25.
    val whole = rounded.toLong()
    // Round the fractional part so binary error (e.g. 0.3499…) does not drop a cent
    val cents = kotlin.math.round((rounded - whole) * 100.0)
        .toInt()
        .let { kotlin.math.abs(it) }
        .toString()
        .padStart(2, '0')
    // Worked examples: 1234.57 gives "1234,57 €", 0.07 gives "0,07 €" after padding "7", and -3.25
    // gives "-3,25 €" because the cents use their absolute value.
    return "$whole,$cents €"
}
