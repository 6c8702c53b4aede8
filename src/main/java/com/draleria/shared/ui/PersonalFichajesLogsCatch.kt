package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSiteWorkLog
import kotlinx.coroutines.flow.FlowCollector

/**
 * Errors end the flow with an empty list instead of rethrowing, and the error stays shown.
 */
internal suspend fun FlowCollector<List<OfficeOnSiteWorkLog>>.personalFichajesLogsCatch(
    e: Throwable,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    // The empty list goes first: its collector clears the error, so the error is set after it.
    emit(emptyList())
    // Exceptions with no message still get a readable error text.
    errorState.value = e.message ?: "No se pudieron cargar los fichajes"
    loadingState.value = false
}
