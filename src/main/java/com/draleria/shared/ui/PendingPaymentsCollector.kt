/*
 * Mirrors each pending-payment alert list a flow emits into Compose state, replacing the previous
 * list whole rather than merging it.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.PendingPaymentAlert
import kotlinx.coroutines.flow.FlowCollector

internal class PendingPaymentsCollector(
    private val pendingPaymentsState: MutableState<List<PendingPaymentAlert>>
) : FlowCollector<List<PendingPaymentAlert>> {
    override suspend fun emit(value: List<PendingPaymentAlert>) {
        pendingPaymentsState.value = value
    }
}
