/*
 * Copies each emitted catalog item list into a Compose state, replacing the earlier list whole on
 * every emission.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState

import com.draleria.shared.model.CatalogItem

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogFlowCollector(
    private val catalogState: MutableState<List<CatalogItem>>,
) : FlowCollector<List<CatalogItem>> {
    override suspend fun emit(value: List<CatalogItem>) {
        catalogState.value = value
    }
}
