/*
 * When the work-log flow fails, emits one empty list to the given collector, whatever the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeOnSiteWorkLog
import kotlinx.coroutines.flow.FlowCollector

internal class RecentLogsErrorFallback {
    suspend operator fun invoke(
        collector: FlowCollector<List<OfficeOnSiteWorkLog>>,
        cause: Throwable
    ) {
        collector.emit(emptyList())
    }
}
