/*
 * Whatever the error, emits an empty supplier list to the collector.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Supplier
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<Supplier>>.emitEmptySuppliersToForm(throwable: Throwable) {
    emit(emptyList())
}
