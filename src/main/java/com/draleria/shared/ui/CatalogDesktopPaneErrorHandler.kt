/*
 * Has the shape of a Flow catch block for the item list: on failure it shows the error message and
 * ends loading.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.CatalogItem
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogDesktopPaneErrorHandler(
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) : suspend (FlowCollector<List<CatalogItem>>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<CatalogItem>>,
        throwable: Throwable,
    ) {
        errorState.value = throwable.message
        // Loading is cleared here as well as in the collector, so it ends whether the flow emits
        // or fails.
        loadingState.value = false
    }
}
