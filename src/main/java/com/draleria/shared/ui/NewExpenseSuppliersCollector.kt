/*
 * A flow collector that hands each supplier list, unchanged, to the setter it was built with.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Supplier
import kotlinx.coroutines.flow.FlowCollector

internal class NewExpenseSuppliersCollector(
    private val setSuppliers: (List<Supplier>) -> Unit
) : FlowCollector<List<Supplier>> {

    override suspend fun emit(value: List<Supplier>) {
        setSuppliers(value)
    }
}
