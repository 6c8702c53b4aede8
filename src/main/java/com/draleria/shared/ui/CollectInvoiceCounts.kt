/*
 * Keeps two Compose counters in sync with the invoice stream, recounting pending and work-assigned
 * invoices for every emitted list.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.data.OfficeGestoriaRepository

import kotlinx.coroutines.flow.catch

suspend fun collectInvoiceCounts(
    repo: OfficeGestoriaRepository,
    pendingCount: MutableState<Int>,
    assignedCount: MutableState<Int>,
) {
    // On upstream failure an empty list is emitted, zeroing both counts, and collection then ends
    // normally.
    repo.observeInvoices().catch { emit(emptyList()) }.collect { list ->
        pendingCount.value = list.count { it.isPending }
        assignedCount.value = list.count { it.isAssignedToWork }
    }
}
