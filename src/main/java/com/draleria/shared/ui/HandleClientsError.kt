/*
 * On any error, emits a single empty client list in place of data.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Client
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<Client>>.handleClientsError(cause: Throwable) {
    emit(emptyList())
}
