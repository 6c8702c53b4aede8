package com.draleria.shared.ui

import com.draleria.shared.model.Client

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ante un error del flow de clientes no propaga la excepción y emite
 * una lista vacía.
 */
internal suspend fun FlowCollector<List<Client>>.emitEmptyClientsOnError(cause: Throwable) =
    emit(emptyList())
