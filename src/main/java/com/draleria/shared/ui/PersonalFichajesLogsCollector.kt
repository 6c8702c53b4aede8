/*
 * Receives each emitted list of work logs and copies it into Compose state, which also ends
 * loading and clears any shown error.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSiteWorkLog
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalFichajesLogsCollector(
    private val logsState: MutableState<List<OfficeOnSiteWorkLog>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) : FlowCollector<List<OfficeOnSiteWorkLog>> {
    override suspend fun emit(value: List<OfficeOnSiteWorkLog>) {
        logsState.value = value
        loadingState.value = false
        // Because this clears the error, the logs catch handler must emit before it sets its
        // message.
        errorState.value = null
    }
}
