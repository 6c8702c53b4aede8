/*
 * If the pending-payments flow fails, emits one empty alert list to the given collector,
 * regardless of the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.PendingPaymentAlert
import kotlinx.coroutines.flow.FlowCollector

internal class PendingPaymentsErrorFallback {
    suspend operator fun invoke(
        collector: FlowCollector<List<PendingPaymentAlert>>,
        cause: Throwable
    ) {
        collector.emit(emptyList())
    }
}
