/*
 * Checks the new-expense form, copies the attached invoice file into storage and creates a
 * supplier invoice through the repository. The checks run in the order amount, date, attachment,
 * so only the first failing one is reported in error. saving is reset before each return. onSaved
 * runs only after the repository succeeds.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.SupplierInvoice
import com.draleria.shared.platform.deleteLocalFile
import com.draleria.shared.platform.storeInvoiceFile
import com.draleria.shared.schedule.platformParseDateDmY

internal suspend fun saveNewExpense(
    repo: OfficeGestoriaRepository,
    selectedWork: Budget?,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    amountText: MutableState<String>,
    dateText: MutableState<String>,
    attachedPath: MutableState<String?>,
    supplierId: MutableState<String?>,
    supplierName: MutableState<String>,
    notes: MutableState<String>,
    budgetId: MutableState<String?>,
    onSaved: () -> Unit
) {
    saving.value = true
    // Clearing the earlier message first means a retry shows only the new outcome.
    error.value = null

    // A decimal comma is accepted: " 1234,50 " parses as 1234.5. An empty amount gives null;
    // other unparsable text is refused.
    val importe = amountText.value.trim().replace(',', '.').toDoubleOrNull()
    if (importe == null && amountText.value.isNotBlank()) {
        error.value = "Importe no válido."
        saving.value = false
        return
    }
    // A date that does not parse gives null and stops the save; the parsed value becomes
    // invoiceDateMillis.
    val fecha = platformParseDateDmY(dateText.value)
    if (fecha == null) {
        error.value = "Fecha no válida. Usa DD/MM/AAAA."
        saving.value = false
        return
    }

    val source = attachedPath.value
    if (source.isNullOrBlank()) {
        error.value = "Adjunta el PDF o imagen de la factura."
        saving.value = false
        return
    }

    // The getOrElse lambda is inlined, so its return leaves saveNewExpense after any storage error
    // is recorded.
    val stored = runCatching { storeInvoiceFile(source) }.getOrElse { cause ->
        error.value = cause.message ?: "No se pudo guardar el adjunto."
        saving.value = false
        return
    }

    // amount stays null when the amount field was blank; budgetTitle and clientName are empty when
    // no work is selected.
    val invoice = SupplierInvoice(
        supplierId = supplierId.value,
        supplierName = supplierName.value.trim(),
        amount = importe,
        invoiceDateMillis = fecha,
        notes = notes.value.trim(),
        localPdfPath = stored,
        budgetId = budgetId.value,
        budgetTitle = selectedWork?.title.orEmpty(),
        clientName = selectedWork?.clientName.orEmpty()
    )

    repo.createInvoice(invoice).fold(
        onSuccess = { onSaved() },
        onFailure = { cause ->
            // Remove the copied attachment when the invoice could not be created.
            deleteLocalFile(stored)
            error.value = cause.message
        }
    )
    saving.value = false
}
