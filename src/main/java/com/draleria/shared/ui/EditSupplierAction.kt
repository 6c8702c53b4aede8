/*
 * Callable that passes the bound supplier's id to the edit callback when invoked.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.Supplier

internal class EditSupplierAction(private val onEdit: (String) -> Unit, private val supplier: Supplier) : () -> Unit {
    override fun invoke() {
        onEdit(supplier.id)
    }
}
