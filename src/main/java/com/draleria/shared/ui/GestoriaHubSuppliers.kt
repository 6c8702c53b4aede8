/*
 * Keeps a supplier-count state in step with the repository's supplier stream; a failed stream sets
 * the count to zero.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository
import kotlinx.coroutines.flow.catch

suspend fun collectGestoriaHubSuppliers(
    repo: OfficeGestoriaRepository,
    suppliersCount: MutableState<Int>
) {
    repo.observeSuppliers()
        .catch { emit(emptyList()) }
        .collect { suppliersCount.value = it.size }
}
