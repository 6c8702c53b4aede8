/*
 * A collector that writes the size of each emitted supplier list into a Compose counter, so an
 * empty list sets it to zero.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.model.Supplier

import kotlinx.coroutines.flow.FlowCollector

class SuppliersCountCollector(
    private val suppliersCount: MutableState<Int>,
) : FlowCollector<List<Supplier>> {
    override suspend fun emit(value: List<Supplier>) {
        suppliersCount.value = value.size
    }
}
