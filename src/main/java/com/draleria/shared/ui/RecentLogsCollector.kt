/*
 * Stores the work logs a flow emits in Compose state, keeping at most forty.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeOnSiteWorkLog
import kotlinx.coroutines.flow.FlowCollector

internal class RecentLogsCollector(
    private val recentLogsState: MutableState<List<OfficeOnSiteWorkLog>>
) : FlowCollector<List<OfficeOnSiteWorkLog>> {
    override suspend fun emit(value: List<OfficeOnSiteWorkLog>) {
        // take keeps the leading 40 in emitted order: 100 logs store 40, while 12 logs store all
        // 12.
        recentLogsState.value = value.take(40)
    }
}
