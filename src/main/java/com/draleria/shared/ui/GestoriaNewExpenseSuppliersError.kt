/*
 * Replaces a failed supplier stream with one empty list and ignores the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Supplier
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<Supplier>>.emitEmptySuppliers(cause: Throwable) {
    emit(emptyList())
}
