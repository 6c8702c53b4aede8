/*
 * Applies each emitted pair of payment list and extras total to Compose states and ends loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.BudgetPayment
import kotlinx.coroutines.flow.FlowCollector

internal class PaymentsStateCollector(
    private val payments: MutableState<List<BudgetPayment>>,
    private val extrasTotal: MutableState<Double>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : FlowCollector<Pair<List<BudgetPayment>, Double>> {
    override suspend fun emit(value: Pair<List<BudgetPayment>, Double>) {
        payments.value = value.first
        extrasTotal.value = value.second
        loading.value = false
        // Each successful emission clears any error message left by an earlier failed load, so a
        // stale error does not outlive new data.
        error.value = null
    }
}
