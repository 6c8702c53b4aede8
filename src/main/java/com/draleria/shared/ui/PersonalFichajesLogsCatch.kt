package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSiteWorkLog
import kotlinx.coroutines.flow.FlowCollector

/**
 * Errors end the flow with an empty list instead of rethrowing, after loading is cleared.
 */
internal suspend fun FlowCollector<List<OfficeOnSiteWorkLog>>.personalFichajesLogsCatch(
    e: Throwable,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    // Exceptions with no message still get a readable error text.
    errorState.value = e.message ?: "No se pudieron cargar los fichajes"
    loadingState.value = false
    emit(emptyList())
}
