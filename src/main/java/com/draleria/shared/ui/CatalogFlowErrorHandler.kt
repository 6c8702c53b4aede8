package com.draleria.shared.ui

import com.draleria.shared.model.CatalogItem

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits nothing on failure, so collectors receive no replacement catalog list.
 */
internal class CatalogFlowErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<List<CatalogItem>>,
        cause: Throwable,
    ) {
        // Errors from the catalog flow are ignored.
    }
}
