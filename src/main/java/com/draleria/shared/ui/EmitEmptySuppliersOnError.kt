package com.draleria.shared.ui

import com.draleria.shared.model.Supplier

import kotlinx.coroutines.flow.FlowCollector

/** Emite lista vacía si el flujo de proveedores falla. */
suspend fun FlowCollector<List<Supplier>>.emitEmptySuppliersOnError(cause: Throwable) {
    // The cause is dropped, so a failure looks like having no suppliers.
    emit(emptyList())
}
