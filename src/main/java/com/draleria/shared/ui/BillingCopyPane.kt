/*
 * Loads one budget and, if it names one, its client each time `budgetId` changes, then shows a
 * billing pane with two clipboard buttons (plain text and CSV), a status action chosen from the
 * budget's invoice state, an optional "Obra" button and a scrollable monospace preview. The load
 * runs in a `LaunchedEffect` that writes plain mutable state holders, and the body reads them on
 * every recomposition to choose between the loading, error and content branches. Status actions
 * run in the remembered coroutine scope and get the holders themselves, so their results reach the
 * screen only through budget, busy, info and error state. Two small private composables center
 * content and draw a muted text button.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeClientRepository
import com.draleria.shared.data.buildBillingCopyText
import com.draleria.shared.data.buildBillingExportCsv
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetStatus
import com.draleria.shared.model.Client
import com.draleria.shared.platform.copyTextToClipboard

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Contenido del panel Facturar (oficina): vista previa + copiar texto + CSV + acción principal por estado.
 */
@Composable
fun BillingCopyPane(
    budgetId: String,
    onClose: () -> Unit,
    onOpenPayments: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The repositories are built here, not passed in, and `remember` keeps one instance of each
    // across recompositions of this pane.
    val budgetRepo = remember { OfficeBudgetRepository() }
    val clientRepo = remember { OfficeClientRepository() }
    // Coroutines launched from this scope are cancelled when the pane leaves composition, which
    // also ends any status action still running.
    val scope = rememberCoroutineScope()
    // State holders (not delegated vars) because the status actions write them directly.
    val budgetState = remember { mutableStateOf<Budget?>(null) }
    // Stays null both when the budget has a blank `clientId` and when no client with that id is
    // found, so the text builders get null in either case.
    var client by remember { mutableStateOf<Client?>(null) }
    // Starts true so the first frame shows the loading label instead of the "Sin datos" branch
    // before the effect has run.
    var loading by remember { mutableStateOf(true) }
    // Read here only through the read-only `busy` delegate. Only the status actions write it,
    // through the holder.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    var budget by budgetState
    val busy by busyState
    var error by errorState
    var info by infoState

    // Restarts and cancels the previous load when `budgetId` changes. Each flow is read with
    // `first()`, so later repository emissions do not refresh this pane; only the status actions
    // replace the budget afterwards.
    LaunchedEffect(budgetId) {
        loading = true
        error = null
        try {
            // Upstream errors go to the handler before `first()`. If the flow then completes
            // without emitting, `first()` throws `NoSuchElementException`, which the catch below
            // turns into the error text.
            val list = budgetRepo.observeBudgets().catch { emitEmptyBudgetsOnError(it) }.first()
            // An unknown id throws, so the catch stores "No se encontró el presupuesto." and the
            // body shows it in the `b == null` branch.
            val b = list.find { it.id == budgetId }
                ?: throw IllegalStateException("No se encontró el presupuesto.")
            budget = b
            // A blank `clientId` skips the client query entirely.
            client = if (b.clientId.isBlank()) {
                null
            } else {
                // A missing client is not an error: the budget still shows, with a null client.
                clientRepo.observeClients().catch { emitEmptyClientsOnError(it) }.first()
                    .firstOrNull { it.id == b.clientId }
            }
        } catch (t: Throwable) {
            // A throwable with a null message falls back to the generic "No se pudo cargar".
            error = t.message ?: "No se pudo cargar"
            // Clearing the budget sends the body to the error branch instead of leaving a budget
            // from a previous `budgetId` on screen.
            budget = null
        } finally {
            // Runs on success and on failure, so the loading label is always replaced.
            loading = false
        }
    }

    // Local copies let the `else` branch smart-cast `b` to non-null. The delegated vars themselves
    // cannot be smart-cast.
    val b = budget
    val c = client

    Column(modifier.fillMaxSize()) {
        // The subtitle joins the non-blank parts with " · ". For example, number "P-12", a blank
        // client name and title "Cocina" give "P-12 · Cocina". With no budget, or only blank
        // parts, it falls back to the generic line.
        OfficePageHeader(
            title = "Facturar",
            subtitle = b?.let { present ->
                listOfNotNull(
                    present.displayNumber,
                    present.clientName.takeIf(String::isNotBlank),
                    present.title.takeIf(String::isNotBlank),
                ).joinToString(" · ")
                    .ifBlank { "Datos para tu programa de facturación" }
            } ?: "Datos para tu programa de facturación",
        ) {
            OfficeMutedTextButton("Cerrar", onClose)
        }
        Spacer(Modifier.height(12.dp))

        // Branch order matters: loading wins over everything, and "Sin datos" shows only when `b`
        // is null and no error text was stored.
        when {
            loading -> BoxCentered { OfficeLoadingLabel() }
            b == null -> Text(error ?: "Sin datos", color = OfficeColors.danger)
            else -> {
                // Keyed on b and c, so both texts are rebuilt when a status action replaces the
                // budget in budgetState.
                val copyText = remember(b, c) { buildBillingCopyText(b, c) }
                val csvText = remember(b, c) { buildBillingExportCsv(b, c) }
                // Recomputed from the current `b` on each recomposition, so a status action that
                // replaces the budget also switches which status button appears.
                val pending = BudgetStatus.isPendingInvoice(b)

                // Info and error are separate lines. A failed copy sets error without clearing
                // info, so both can show at once.
                info?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = OfficeColors.teal,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = OfficeColors.danger,
                    )
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label becomes "…" and both copy buttons are disabled while a status
                    // action holds `busy`.
                    OfficeGradientActionButton(
                        label = if (busy) "…" else "Copiar texto",
                        leadingIcon = Icons.Outlined.ContentCopy,
                        onClick = {
                            if (copyTextToClipboard(copyText)) {
                                // `copyTextToClipboard` reports success as a Boolean. On success
                                // the info line is set and any old error is cleared.
                                info = "Texto copiado al portapapeles"
                                error = null
                            } else {
                                error = "No se pudo copiar"
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    )
                    // Same success and failure handling as the text button, but it copies the CSV
                    // string. The two buttons split the row equally through `weight(1f)`.
                    OutlinedButton(
                        onClick = {
                            if (copyTextToClipboard(csvText)) {
                                info = "CSV copiado al portapapeles"
                                error = null
                            } else {
                                error = "No se pudo copiar el CSV"
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Copiar CSV") }
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // There is no `else`, so a budget that is neither pending nor invoiced work
                    // gets no status button. The pending check comes first, so if both checks
                    // hold, "Marcar facturada" is shown.
                    when {
                        pending -> OfficeGradientActionButton(
                            label = if (busy) "…" else "Marcar facturada",
                            leadingIcon = Icons.AutoMirrored.Outlined.ReceiptLong,
                            onClick = {
                                scope.launch {
                                    // Receives the budget captured at this composition. Results
                                    // flow back only through the state holders.
                                    markInvoiced(budgetRepo, b, busyState, budgetState, infoState, errorState)
                                }
                            },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                        )
                        BudgetStatus.isInvoicedWork(b) -> OutlinedButton(
                            onClick = {
                                scope.launch {
                                    unmarkInvoiced(budgetRepo, b, busyState, budgetState, infoState, errorState)
                                }
                            },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) { Text("Reabrir") }
                    }
                    // Shown only when the caller passes a callback, and unlike the other buttons
                    // it stays enabled while busy.
                    if (onOpenPayments != null) {
                        OutlinedButton(
                            onClick = onOpenPayments,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) { Text("Obra") }
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "Vista previa",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = OfficeColors.ink,
                )
                Spacer(Modifier.height(8.dp))
                // `weight(1f)` gives the preview the rest of the column height. Clipping comes
                // before the background so the corners stay rounded, and padding sits outside
                // `verticalScroll` so it does not scroll with the text.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(OfficeColors.paper)
                        .border(1.dp, OfficeColors.line, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Shows exactly the `copyText` string that the "Copiar texto" button places on
                    // the clipboard.
                    Text(
                        copyText,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        color = OfficeColors.ink,
                    )
                }
            }
        }
    }
}

/**
 * Fills the available space and centers its content. It is used for the loading label.
 */
@Composable
private fun BoxCentered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        content()
    }
}

/**
 * Used for the header's "Cerrar" action and drawn in the muted office color.
 */
@Composable
private fun OfficeMutedTextButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text, color = OfficeColors.muted)
    }
}
