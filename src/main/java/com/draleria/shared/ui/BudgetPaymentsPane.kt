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
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.MutableState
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
import com.draleria.shared.data.formatBudgetDecimal
import com.draleria.shared.data.parseBudgetDecimal
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetPayment
import com.draleria.shared.model.BudgetPaymentType
import com.draleria.shared.model.Client
import com.draleria.shared.platform.copyTextToClipboard
import com.draleria.shared.platform.openPhoneDialer
import com.draleria.shared.schedule.CivilDate
import kotlinx.coroutines.CoroutineScope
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
    val client = remember { mutableStateOf<Client?>(null) }
    val payments = remember { mutableStateOf<List<BudgetPayment>>(emptyList()) }
    val extrasTotal = remember { mutableStateOf(0.0) }
    // Starts true, so the spinner shows until the combined payments and extras flow first emits or
    // fails.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Only ever set to non-null messages here, so each message stays visible until the next action
    // replaces it.
    val feedback = remember { mutableStateOf<String?>(null) }
    val showAdd = remember { mutableStateOf(false) }

    // Selected payment type for the form. Opening the form resets it to this same default.
    val payType = remember { mutableStateOf("a_cuenta") }
    val amountText = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }

    // Kept as a State holder rather than a delegated var so the budget effect can assign `.value`
    // directly. Its initial value is the budget passed in.
    val liveBudget = remember { mutableStateOf<Budget?>(budget) }

    // Resetting to the passed budget first means that when the id changes, the new budget shows at
    // once and never the old one's data. Errors from the flow are swallowed, so the last known
    // budget stays on screen.
    LaunchedEffect(budget.id) {
        liveBudget.value = budget
        budgetRepo.observeBudgets()
            .catch { handleBudgetsError(it) }
            .collect(BudgetLiveCollector(budget, liveBudget))
    }

    // Keyed on both ids so a change of client restarts the lookup. `client` becomes null when no
    // client in the list matches `budget.clientId`.
    LaunchedEffect(budget.id, budget.clientId) {
        clientRepo.observeClients()
            .catch { handleClientsError(it) }
            .collect(ClientBudgetCollector(budget, client))
    }

    // `combine` emits only after both flows have emitted at least once, and after that on every
    // change to either one. A failing payments flow is replaced by an empty list. A failure in the
    // extras flow reaches the outer `catch`, which shows the error and ends the subscription.
    LaunchedEffect(budget.id) {
        writeLoading(loading, true)
        combine(
            financeRepo.observePayments(budget.id).catch { handlePaymentsError(it) },
            financeRepo.observeExtrasForBudget(budget.id),
        ) { paymentList, extras ->
            combinePaymentsAndExtras(paymentList, extras)
        }
            // The error replaces the whole section below, and clearing `loading` stops the spinner.
            .catch { handlePaymentsLoadError(error, loading, it) }
            // Every successful emission clears any earlier error, including one left by a failed
            // write.
            .collect(PaymentsStateCollector(payments, extrasTotal, loading, error))
    }

    // For example, a budget total of 1000 with extras of 200 gives obraTotal 1200. Payments of 500
    // and 800 give cobrado 1300, and pendiente is clamped to 0 rather than -100.
    val current = liveBudget.value ?: budget
    val obraTotal = current.totalAmount + extrasTotal.value
    val cobrado = payments.value.sumOf { it.amount }
    val pendiente = (obraTotal - cobrado).coerceAtLeast(0.0)
    // Empty when the client is not loaded yet or has no phone. That decides between the copy
    // button and the fallback text.
    val phone = client.value?.phone.orEmpty()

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
                current.clientName.ifBlank { client.value?.name.orEmpty().ifBlank { "Sin cliente" } },
                color = OfficeColors.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (phone.isNotBlank()) {
                Text(phone, color = OfficeColors.ink, style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Dials the number on screen, or copies it when no dialer opens; the
                    // confirmation text says which.
                    Button(
                        onClick = { dialOrCopyPhone(phone, feedback) },
                        colors = dangerButtonColors(),
                    ) {
                        Text("Llamar o copiar teléfono")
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
            client.value?.address?.takeIf { it.isNotBlank() }?.let { address ->
                Text(address, color = OfficeColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Only one of spinner, error or content is shown. While an error is set, the totals,
        // action buttons, form and history are all hidden.
        if (readLoading(loading)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(color = OfficeColors.teal)
            }
        } else if (readError(error) != null) {
            Text(readError(error)!!, color = OfficeColors.danger)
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
                if (extrasTotal.value > 0.009) {
                    PaymentSummaryRow("Presupuesto", formatEuro(current.totalAmount))
                    PaymentSummaryRow("Extras pactados", formatEuro(extrasTotal.value))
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
                // Opens the form pre-filled with the outstanding amount (see prefillPayment).
                Button(
                    onClick = { prefillPayment(pendiente, showAdd, amountText, note, payType) },
                    enabled = !readSaving(saving),
                    colors = officePrimaryButtonColors(),
                ) {
                    Text("Añadir cobro")
                }
                // The invoiced toggle writes through `setInvoiced`. The button label changes only
                // when the budget flow delivers the updated budget, because no local flag is
                // flipped here. `saving` disables both the toggle and "Añadir cobro" until the
                // write finishes; a failed write sets `error`, which hides the content section
                // until the next successful payments emission clears it.
                if (!current.invoiced) {
                    OutlinedButton(
                        onClick = { scope.launch { markBudgetInvoiced(budgetRepo, current, saving, feedback, error) } },
                        enabled = !readSaving(saving),
                    ) { Text("Marcar como facturado") }
                } else {
                    OutlinedButton(
                        onClick = { scope.launch { unmarkInvoiced(budgetRepo, current, saving, feedback, error) } },
                        enabled = !readSaving(saving),
                    ) { Text("Quitar marca de facturado") }
                }
            }
            // Shared confirmation line for the copy, invoice and payment actions.
            readFeedback(feedback)?.let { Text(it, color = OfficeColors.teal, style = MaterialTheme.typography.bodySmall) }

            // The form sits inside the non-error branch, so an error hides it together with any
            // text typed into it.
            if (readShowAdd(showAdd)) {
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
                                selected = readPayType(payType) == type,
                                onClick = { writePayType(payType, type) },
                                label = { PaymentTypeLabel(type) },
                            )
                        }
                    }
                    OutlinedTextField(
                        value = readAmountText(amountText),
                        onValueChange = { value -> updateAmountText(amountText, value) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Importe") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = readNote(note),
                        onValueChange = { value -> updateNote(note, value) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nota (opcional)") },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A comma is taken as the decimal point, so "12,50" becomes 12.5. A
                        // non-numeric, zero or negative amount only sets the feedback text and
                        // makes no repository call (see submitPayment).
                        Button(
                            onClick = { submitPayment(scope, amountText, error, financeRepo, current, saving, payType, note, showAdd, feedback) },
                            enabled = !readSaving(saving),
                            colors = officePrimaryButtonColors(),
                        ) {
                            // The label reflects `saving`, which any of the pane's writes can set,
                            // not just this form's.
                            SaveButtonLabel(saving)
                        }
                        // Cancelling hides the form but keeps the typed text. Reopening it through
                        // "Añadir cobro" overwrites the amount, note and type anyway.
                        TextButton(onClick = { writeShowAdd(showAdd, false) }, enabled = !readSaving(saving)) { Text("Cancelar") }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            Text("Historial de cobros", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // The empty message also shows when the payments flow failed, because that failure is
            // replaced by an empty list.
            if (payments.value.isEmpty()) {
                Text("Aún no hay cobros registrados.", color = OfficeColors.muted)
            } else {
                payments.value.forEach { payment ->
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
                        // A failed delete sets `error`, which hides the whole content section.
                        TextButton(
                            onClick = { scope.launch { deletePayment(financeRepo, current, payment, error) } },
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
private fun dangerButtonColors() = androidx.compose.material3.ButtonDefaults.buttonColors(
    containerColor = OfficeColors.danger,
    contentColor = Color.White,
)

// Rounds to cents; whole amounts are shown without decimals.
private fun formatEuro(value: Double): String {
    // For example, 12.3456 becomes 1234.56, rounds to 1235, then divides back to 12.35.
    val cleaned = kotlin.math.round(value * 100.0) / 100.0
    // A whole result such as 20.0 prints as "20 €"; fractional values go through
    // formatBudgetDecimal.
    return "${
        if (cleaned % 1.0 == 0.0) cleaned.toInt().toString() else formatBudgetDecimal(
            cleaned,
        )
    } €"
}

/*
 * Keeps a budget payment form in Compose MutableState holders that the caller owns, and reads or
 * writes each holder only through the paired accessors. prefillPayment opens the form with the
 * pending amount and a matching payment type. submitPayment checks the typed amount and then,
 * inside a coroutine, sends it to OfficeFinanceRepository. It sets the saving flag around that
 * call and ends in either an error or a feedback message. dialOrCopyPhone reports its outcome
 * through the same feedback holder.
 */
// Budget payments screen helpers: accessors for the screen's state and the helpers that
// fill the payment form, set the payment type and label the buttons and type options.

private fun readLoading(loading: MutableState<Boolean>) = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readError(error: MutableState<String?>) = error.value

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun readSaving(saving: MutableState<Boolean>) = saving.value

private fun writeSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun readFeedback(feedback: MutableState<String?>) = feedback.value

private fun writeFeedback(feedback: MutableState<String?>, value: String?) {
    feedback.value = value
}

private fun readShowAdd(showAdd: MutableState<Boolean>) = showAdd.value

private fun writeShowAdd(showAdd: MutableState<Boolean>, value: Boolean) {
    showAdd.value = value
}

private fun readPayType(payType: MutableState<String>) = payType.value

private fun writePayType(payType: MutableState<String>, value: String) {
    payType.value = value
}

private fun readAmountText(amountText: MutableState<String>) = amountText.value

private fun writeAmountText(amountText: MutableState<String>, value: String) {
    amountText.value = value
}

private fun readNote(note: MutableState<String>) = note.value

private fun writeNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun dialOrCopyPhone(phone: String, feedback: MutableState<String?>) {
    // The clipboard copy is only tried when the dialer did not open, because the when branches are
    // checked in order.
    val opened = openPhoneDialer(phone)
    writeFeedback(
        feedback,
        when {
            opened -> "Abriendo marcador…"
            copyTextToClipboard(phone) -> "Teléfono copiado al portapapeles"
            else -> "No se pudo abrir ni copiar el teléfono"
        },
    )
}

private fun prefillPayment(
    pendiente: Double,
    showAdd: MutableState<Boolean>,
    amountText: MutableState<String>,
    note: MutableState<String>,
    payType: MutableState<String>,
) {
    writeShowAdd(showAdd, true)
    // Pending amounts of 0.009 or less count as nothing pending. For example, 120.5 fills the
    // formatted amount and selects "liquidacion", while 0.005 leaves the amount empty and selects
    // "a_cuenta".
    writeAmountText(amountText, if (pendiente > 0.009) formatBudgetDecimal(pendiente) else "")
    writeNote(note, "")
    // Uses the same threshold as the amount, so the chosen type always agrees with whether an
    // amount was prefilled.
    writePayType(payType, if (pendiente > 0.009) "liquidacion" else "a_cuenta")
}

@Composable
private fun PaymentTypeLabel(type: String) {
    // The visible text comes from BudgetPaymentType.label, and the stored value stays the raw type
    // key.
    Text(BudgetPaymentType.label(type))
}

private fun updateAmountText(amountText: MutableState<String>, value: String) {
    // Stores the raw typed text with no checking, so parsing only happens in submitPayment.
    writeAmountText(amountText, value)
}

private fun updateNote(note: MutableState<String>, value: String) {
    writeNote(note, value)
}

private fun submitPayment(
    scope: CoroutineScope,
    amountText: MutableState<String>,
    error: MutableState<String?>,
    financeRepo: OfficeFinanceRepository,
    current: Budget,
    saving: MutableState<Boolean>,
    payType: MutableState<String>,
    note: MutableState<String>,
    showAdd: MutableState<Boolean>,
    feedback: MutableState<String?>,
) {
    // A second click before the button is disabled records nothing more.
    if (readSaving(saving)) return
    val amount = parseBudgetDecimal(readAmountText(amountText))
    // A null result means the text could not be parsed. Zero and negative amounts are rejected
    // too, and the method returns before launching, so the saving flag never changes. The message
    // goes to feedback: an error would hide the form with the amount to correct.
    if (amount == null || amount <= 0.0) {
        writeFeedback(feedback, "Indica un importe válido")
        return
    }
    writeSaving(saving, true)
    scope.launch {
        addPayment(financeRepo, current, amount, saving, error, payType, note, showAdd, feedback)
    }
}

@Composable
private fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    // Reads the saving flag set by submitPayment, so the label shows progress while the repository
    // call runs.
    Text(if (readSaving(saving)) "Guardando…" else "Guardar cobro")
}
