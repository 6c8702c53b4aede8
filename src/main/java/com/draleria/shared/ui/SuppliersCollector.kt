/*
 * Collector that stores each emitted supplier list and clears the loading flag, so any emission,
 * even an empty one, ends loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Supplier
import kotlinx.coroutines.flow.FlowCollector

internal class SuppliersCollector(
    private val suppliers: MutableState<List<Supplier>>,
    private val loading: MutableState<Boolean>,
) : FlowCollector<List<Supplier>> {
    override suspend fun emit(list: List<Supplier>) {
        suppliers.value = list
        loading.value = false
    }
}
