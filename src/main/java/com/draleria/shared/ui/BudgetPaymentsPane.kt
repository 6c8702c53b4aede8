/*
 * Shows and edits how a single budget gets paid: its client's contact details, a running total of
 * what has been collected, an invoiced flag, a form to record a new payment and the list of past
 * payments. Three effects keyed on the budget's id subscribe to repository flows for the budget,
 * its client and its payments plus extras. They write into local Compose state, and each
 * recomposition recomputes the totals from that state. Button handlers launch repository writes on
 * the composition's coroutine scope and show the result only through the same flows. A `saving`
 * flag blocks repeated writes while one is running.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeClientRepository
import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetPayment
import com.draleria.shared.model.BudgetPaymentType
import com.draleria.shared.model.Client
import com.draleria.shared.schedule.CivilDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BudgetPaymentsPane(
    budget: Budget,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each repository is remembered, so every recomposition reuses the same instances for as long
    // as the pane stays in the composition.
    val financeRepo = remember { OfficeFinanceRepository() }
    val clientRepo = remember { OfficeClientRepository() }
    val budgetRepo = remember { OfficeBudgetRepository() }
    val scope = rememberCoroutineScope()

    // Starts as null and is filled by the client effect, so the name and phone fall back to their
    // placeholders until the client list arrives.
    var client by remember { mutableStateOf<Client?>(null) }
    var payments by remember { mutableStateOf<List<BudgetPayment>>(emptyList()) }
    var extrasTotal by remember { mutableStateOf(0.0) }
    // Starts true, so the spinner shows until the combined payments and extras flow first emits or
    // fails.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Only ever set to non-null messages here, so each message stays visible until the next action
    // replaces it.
    var feedback by remember { mutableStateOf<String?>(null) }
    var showAdd by remember { mutableStateOf(false) }

    // Selected payment type for the form. Opening the form resets it to this same default.
    var payType by remember { mutableStateOf("a_cuenta") }
    var amountText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }

    // Kept as a State holder rather than a delegated var so the budget effect can assign `.value`
    // directly. Its initial value is the budget passed in.
    val liveBudget = remember { mutableStateOf(budget) }

    // Resetting to the passed budget first means that when the id changes, the new budget shows at
    // once and never the old one's data. Errors from the flow are swallowed, so the last known
    // budget stays on screen.
    LaunchedEffect(budget.id) {
        liveBudget.value = budget
        budgetRepo.observeBudgets()
            .catch { }
            .collect { list ->
                list.firstOrNull { it.id == budget.id }?.let { liveBudget.value = it }
            }
    }

    // Keyed on both ids so a change of client restarts the lookup. `client` becomes null when no
    // client in the list matches `budget.clientId`.
    LaunchedEffect(budget.id, budget.clientId) {
        loading = true
        clientRepo.observeClients()
            .catch { }
            .collect { list ->
                client = list.firstOrNull { it.id == budget.clientId }
            }
    }

    // `combine` emits only after both flows have emitted at least once, and after that on every
    // change to either one. A failing payments flow is replaced by an empty list. A failure in the
    // extras flow reaches the outer `catch`, which shows the error and ends the subscription.
    LaunchedEffect(budget.id) {
        combine(
            financeRepo.observePayments(budget.id).catch { emit(emptyList()) },
            financeRepo.observeExtrasForBudget(budget.id),
        ) { paymentList, extras ->
            paymentList to extras.sumOf { it.amount }
        }
            .catch {
                // The error replaces the whole section below, and clearing `loading` stops the
                // spinner.
                error = it.message ?: "No se pudo cargar la gestión de cobro."
                loading = false
            }
            .collect { (paymentList, extras) ->
                payments = paymentList
                extrasTotal = extras
                loading = false
                // Every successful emission clears any earlier error, including one left by a
                // failed write.
                error = null
            }
    }

    // For example, a budget total of 1000 with extras of 200 gives obraTotal 1200. Payments of 500
    // and 800 give cobrado 1300, and pendiente is clamped to 0 rather than -100.
    val current = liveBudget.value
    val obraTotal = current.totalAmount + extrasTotal
    val cobrado = payments.sumOf { it.amount }
    val pendiente = (obraTotal - cobrado).coerceAtLeast(0.0)
    // Empty when the client is not loaded yet or has no phone. That decides between the copy
    // button and the fallback text.
    val phone = client?.phone.orEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Gestión de cobro",
                    color = OfficeColors.ink,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // A blank title shows the placeholder.
                Text(
                    current.title.ifBlank { "Sin título" },
                    color = OfficeColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            TextButton(onClick = onClose) { Text("Cerrar") }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFFFF5F5))
                .border(1.dp, OfficeColors.danger.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Name fallback order: the name stored on the budget, then the loaded client's name,
            // then the placeholder.
            Text(
                current.clientName.ifBlank { client?.name.orEmpty().ifBlank { "Sin cliente" } },
                color = OfficeColors.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (phone.isNotBlank()) {
                Text(phone, color = OfficeColors.ink, style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Calls `copyPhone` with the number on screen and then sets the confirmation
                    // text. The text is not conditional on anything `copyPhone` returns.
                    Button(
                        onClick = {
                            copyPhone(phone)
                            feedback = "Teléfono copiado"
                        },
                        colors = ButtonDefaultsDanger(),
                    ) {
                        Text("Copiar teléfono")
                    }
                }
            } else {
                Text(
                    "Sin teléfono en la ficha del cliente",
                    color = OfficeColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The address shows only when the loaded client has a non-blank one.
            client?.address?.takeIf { it.isNotBlank() }?.let { address ->
                Text(address, color = OfficeColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Only one of spinner, error or content is shown. While an error is set, the totals,
        // action buttons, form and history are all hidden.
        if (loading) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(color = OfficeColors.teal)
            }
        } else if (error != null) {
            Text(error!!, color = OfficeColors.danger)
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(OfficeColors.paper)
                    .border(1.dp, OfficeColors.line, RoundedCornerShape(14.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The breakdown into budget and extras appears only when the extras exceed 0.009.
                // Otherwise "Total obra" alone equals the budget amount.
                if (extrasTotal > 0.009) {
                    PaymentSummaryRow("Presupuesto", formatEuro(current.totalAmount))
                    PaymentSummaryRow("Extras pactados", formatEuro(extrasTotal))
                }
                PaymentSummaryRow("Total obra", formatEuro(obraTotal), bold = true)
                PaymentSummaryRow("Cobrado", formatEuro(cobrado))
                HorizontalDivider(color = OfficeColors.line)
                // Amounts of 0.009 or less count as settled and show in teal. For example,
                // pendiente 0.005 is teal and 0.02 is in the danger colour.
                PaymentSummaryRow(
                    "Pendiente de cobro",
                    formatEuro(pendiente),
                    bold = true,
                    color = if (pendiente > 0.009) OfficeColors.danger else OfficeColors.teal,
                )
                // Reads the flag from `liveBudget`, so the text follows whatever the budget flow
                // last reported.
                if (current.invoiced) {
                    Text(
                        "Marcada como facturada",
                        color = OfficeColors.teal,
                        style = MaterialTheme.typography.labelMedium,
                    )
                } else {
                    Text(
                        "Pendiente de facturar (export externo)",
                        color = OfficeColors.copper,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the form pre-filled with `pendiente.toString()`. For example, 350.0
                // becomes "350.0", which the save handler parses back. When nothing is outstanding
                // the field starts empty.
                Button(
                    onClick = {
                        // Opens the form pre-filled with the outstanding amount.
                        showAdd = true
                        amountText = if (pendiente > 0.009) pendiente.toString() else ""
                        note = ""
                        payType = "a_cuenta"
                    },
                    enabled = !saving,
                    colors = officePrimaryButtonColors(),
                ) {
                    Text("Añadir cobro")
                }
                // The invoiced toggle writes through `setInvoiced`. The button label changes only
                // when the budget flow delivers the updated budget, because no local flag is
                // flipped here.
                if (!current.invoiced) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // `saving` disables both the toggle and "Añadir cobro" until the
                                // write finishes. The `finally` clears it even when the write
                                // throws.
                                saving = true
                                try {
                                    budgetRepo.setInvoiced(current.id, true)
                                    feedback = "Marcada como facturada"
                                } catch (e: Exception) {
                                    // A failed write sets `error`, which hides the content section
                                    // until the next successful payments emission clears it.
                                    error = e.message ?: "No se pudo marcar como facturada."
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        enabled = !saving,
                    ) { Text("Marcar como facturado") }
                } else {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                saving = true
                                try {
                                    budgetRepo.setInvoiced(current.id, false)
                                    feedback = "Marca de facturada quitada"
                                } catch (e: Exception) {
                                    error = e.message ?: "No se pudo quitar la marca de facturada."
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        enabled = !saving,
                    ) { Text("Quitar marca de facturado") }
                }
            }
            // Shared confirmation line for the copy, invoice and payment actions.
            feedback?.let { Text(it, color = OfficeColors.teal, style = MaterialTheme.typography.bodySmall) }

            // The form sits inside the non-error branch, so an error hides it together with any
            // text typed into it.
            if (showAdd) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFF7FBFC))
                        .border(1.dp, OfficeColors.teal.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Nuevo cobro", fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip for each entry in `BudgetPaymentType.options`. The chip whose
                        // value equals `payType` is shown as selected.
                        BudgetPaymentType.options.forEach { type ->
                            FilterChip(
                                selected = payType == type,
                                onClick = { payType = type },
                                label = { Text(BudgetPaymentType.label(type)) },
                            )
                        }
                    }
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = { value -> amountText = value },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Importe") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = note,
                        onValueChange = { value -> note = value },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nota (opcional)") },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A comma is turned into a dot before parsing, so "12,50" becomes 12.5. A
                        // non-numeric, zero or negative amount only sets the feedback text and
                        // makes no repository call.
                        Button(
                            onClick = {
                                val amount = amountText.replace(',', '.').toDoubleOrNull()
                                if (amount == null || amount <= 0.0) {
                                    feedback = "Importe no válido"
                                } else {
                                    scope.launch {
                                        saving = true
                                        try {
                                            financeRepo.addPayment(
                                                budgetId = current.id,
                                                type = payType,
                                                amount = amount,
                                                note = note.trim(),
                                            )
                                            // The form closes and its fields reset only after
                                            // `addPayment` returns. The new payment reaches the
                                            // history through the payments flow, not through a
                                            // local append.
                                            showAdd = false
                                            amountText = ""
                                            note = ""
                                            feedback = "Cobro registrado"
                                        } catch (e: Exception) {
                                            // On failure the form stays open with the typed
                                            // values, but the error branch hides it.
                                            error = e.message ?: "No se pudo registrar el cobro."
                                        } finally {
                                            saving = false
                                        }
                                    }
                                }
                            },
                            enabled = !saving,
                            colors = officePrimaryButtonColors(),
                        ) {
                            // The label reflects `saving`, which any of the pane's writes can set,
                            // not just this form's.
                            if (saving) Text("Guardando…") else Text("Guardar")
                        }
                        // Cancelling hides the form but keeps the typed text. Reopening it through
                        // "Añadir cobro" overwrites the amount, note and type anyway.
                        TextButton(onClick = { showAdd = false }, enabled = !saving) { Text("Cancelar") }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            Text("Historial de cobros", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // The empty message also shows when the payments flow failed, because that failure is
            // replaced by an empty list.
            if (payments.isEmpty()) {
                Text("Aún no hay cobros registrados.", color = OfficeColors.muted)
            } else {
                payments.forEach { payment ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(OfficeColors.paper)
                            .border(1.dp, OfficeColors.line, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(BudgetPaymentType.label(payment.type), fontWeight = FontWeight.SemiBold)
                            // A timestamp of zero or less is shown as "Sin fecha". Otherwise day,
                            // month and year are interpolated as-is, without zero padding.
                            val dateLabel = if (payment.paidAtMillis > 0L) {
                                CivilDate.fromEpochMillis(payment.paidAtMillis).let { date ->
                                    "${date.day}/${date.month}/${date.year}"
                                }
                            } else {
                                "Sin fecha"
                            }
                            Text(dateLabel, color = OfficeColors.muted, style = MaterialTheme.typography.bodySmall)
                            if (payment.note.isNotBlank()) {
                                Text(payment.note, color = OfficeColors.muted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Text(formatEuro(payment.amount), color = OfficeColors.ink, fontWeight = FontWeight.Bold)
                        // Deleting does not touch `saving`, so it stays enabled while another
                        // write runs. The row disappears only when the payments flow emits the
                        // updated list.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    try {
                                        financeRepo.deletePayment(current.id, payment.id)
                                    } catch (e: Exception) {
                                        // A failed delete sets `error`, which hides the whole
                                        // content section.
                                        error = e.message ?: "No se pudo borrar el cobro."
                                    }
                                }
                            },
                        ) { Text("Borrar") }
                    }
                }
            }
        }
    }
}

/**
 * One label and value line of the totals box. The label is always muted. The value uses the given
 * colour, or the ink colour when the caller leaves it unspecified.
 */
@Composable
private fun PaymentSummaryRow(
    label: String,
    value: String,
    bold: Boolean = false,
    color: Color = Color.Unspecified,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = OfficeColors.muted)
        Text(
            value,
            color = color.takeIf { it != Color.Unspecified } ?: OfficeColors.ink,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Must be composable because `ButtonDefaults.buttonColors` reads the current theme. It sets white
 * content on the danger container for the copy-phone button.
 */
@Composable
private fun ButtonDefaultsDanger() = androidx.compose.material3.ButtonDefaults.buttonColors(
    containerColor = OfficeColors.danger,
    contentColor = Color.White,
)
