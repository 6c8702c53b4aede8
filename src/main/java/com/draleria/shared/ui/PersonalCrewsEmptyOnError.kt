/*
 * Emits one empty crew list in place of an error, ignoring the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeWorkCrew
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<OfficeWorkCrew>>.emitEmptyCrewsOnError(cause: Throwable) {
    emit(emptyList())
}
