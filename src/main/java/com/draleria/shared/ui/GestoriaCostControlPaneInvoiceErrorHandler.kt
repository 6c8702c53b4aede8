/*
 * Records a failed invoice stream's message as error text, then emits an empty list downstream.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.SupplierInvoice
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<SupplierInvoice>>.reportInvoiceError(
    cause: Throwable,
    error: MutableState<String?>
) {
    // A throwable without a message leaves the error state null.
    error.value = cause.message
    emit(emptyList())
}
