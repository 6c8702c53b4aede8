/*
 * Callable that marks the bound supplier as awaiting deletion by storing it in the shared
 * pending-deletion state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.Supplier

internal class RequestDeleteSupplierAction(private val supplier: Supplier, private val toDelete: MutableState<Supplier?>) : () -> Unit {
    override fun invoke() {
        toDelete.value = supplier
    }
}
