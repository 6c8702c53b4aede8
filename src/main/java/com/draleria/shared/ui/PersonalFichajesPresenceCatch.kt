/*
 * On a presence-stream error, emits an empty list and shows no error.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.OfficeOnSitePresence
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<OfficeOnSitePresence>>.personalFichajesPresenceCatch(e: Throwable) {
    emit(emptyList())
}
