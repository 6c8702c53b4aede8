package com.draleria.shared.ui

import com.draleria.shared.model.Budget

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ante un error del flow de presupuestos no propaga la excepción y emite
 * una lista vacía.
 */
internal suspend fun FlowCollector<List<Budget>>.emitEmptyBudgetsOnError(cause: Throwable) =
    emit(emptyList())
