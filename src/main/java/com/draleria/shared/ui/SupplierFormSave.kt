/*
 * Validates the discount, builds a Supplier from the form's state values and creates or updates it
 * through the repository. The saving flag is raised around the repository call, any old error is
 * cleared first, and onSaved runs only when the repository reports success; on failure the
 * exception's message goes into the error state instead.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeGestoriaRepository
import com.draleria.shared.model.Supplier
import com.draleria.shared.model.parseSupplierDiscount

internal suspend fun saveSupplierForm(
    supplierId: String?,
    repo: OfficeGestoriaRepository,
    discountText: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    taxId: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    contactPerson: MutableState<String>,
    address: MutableState<String>,
    notes: MutableState<String>,
    onSaved: () -> Unit,
) {
    val discountPercent = parseSupplierDiscount(discountText.value)
    // A null parse or a value above 100.0, such as 150.0, stops here before the saving flag is
    // set.
    if (discountPercent == null || discountPercent > 100.0) {
        error.value = "El descuento es un porcentaje entre 0 y 100."
        return
    }
    saving.value = true
    error.value = null
    val supplier = Supplier(
        id = supplierId.orEmpty(),
        name = name.value,
        taxId = taxId.value,
        phone = phone.value,
        email = email.value,
        contactPerson = contactPerson.value,
        address = address.value,
        notes = notes.value,
        discountPercent = discountPercent,
    )
    // A blank id means a new supplier; the id returned on creation is discarded.
    val result = if (supplierId.isNullOrBlank()) repo.createSupplier(supplier).map { } else repo.updateSupplier(supplier)
    result.fold(
        onSuccess = {
            onSaved()
        },
        onFailure = {
            error.value = it.message
        },
    )
    saving.value = false
}
