/*
 * Keeps a budget payment form in Compose MutableState holders that the caller owns, and reads or
 * writes each holder only through the paired accessors. prefillPayment opens the form with the
 * pending amount and a matching payment type. submitPayment checks the typed amount and then,
 * inside a coroutine, sends it to OfficeFinanceRepository. It sets the saving flag around that
 * call and ends in either an error or a feedback message. dialOrCopyPhone reports its outcome
 * through the same feedback holder.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeFinanceRepository
import com.draleria.shared.data.formatBudgetDecimal
import com.draleria.shared.data.parseBudgetDecimal
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetPaymentType
import com.draleria.shared.platform.copyTextToClipboard
import com.draleria.shared.platform.openPhoneDialer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun updateAmountText(amountText: MutableState<String>, it: String) {
    // Stores the raw typed text with no checking, so parsing only happens in submitPayment.
    writeAmountText(amountText, it)
}

private fun updateNote(note: MutableState<String>, it: String) {
    writeNote(note, it)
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
    val amount = parseBudgetDecimal(readAmountText(amountText))
    // A null result means the text could not be parsed. Zero and negative amounts are rejected
    // too, and the method returns before launching, so the saving flag never changes.
    if (amount == null || amount <= 0.0) {
        writeError(error, "Indica un importe válido")
        return
    }
    scope.launch {
        writeSaving(saving, true)
        // Clears any earlier error before the request so that a new failure message replaces it.
        writeError(error, null)
        financeRepo.createBudgetPayment(
            budgetId = current.id,
            amount = amount,
            paymentType = readPayType(payType),
            note = readNote(note).trim().takeIf { it.isNotEmpty() },
        )
            .onSuccess {
                // On success the note is cleared and the form is closed, but amountText and
                // payType keep their last values.
                writeNote(note, "")
                writeShowAdd(showAdd, false)
                writeFeedback(feedback, "Cobro registrado")
            }
            .onFailure { writeError(error, it.message ?: "No se pudo guardar el cobro") }
        // Runs after both the success and failure branches, which gives the save button back its
        // normal label.
        writeSaving(saving, false)
    }
}

@Composable
private fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    // Reads the saving flag set by submitPayment, so the label shows progress while the repository
    // call runs.
    Text(if (readSaving(saving)) "Guardando…" else "Guardar cobro")
}
