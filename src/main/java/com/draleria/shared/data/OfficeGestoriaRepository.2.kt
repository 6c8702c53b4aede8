package com.draleria.shared.data

import com.draleria.shared.model.Supplier
import com.draleria.shared.model.SupplierInvoice
import com.draleria.shared.model.SupplierInvoiceKind
import dev.gitlive.firebase.firestore.DocumentSnapshot

private fun Supplier.toFirestoreMap(nowMillis: Long, isNew: Boolean): Map<String, Any> = buildMap {
    put("name", name.trim())
    put("taxId", taxId.trim())
    put("phone", phone.trim())
    put("email", email.trim())
    put("contactPerson", contactPerson.trim())
    put("address", address.trim())
    put("notes", notes.trim())
    // The discount is clamped to 0..100, so 150 is stored as 100 and -5 as 0.
    put("discountPercent", discountPercent.coerceIn(0.0, 100.0))
    put("updatedAt", nowMillis)
    // createdAt is set only when isNew, so an update map never carries it.
    if (isNew) put("createdAt", nowMillis)
}

/**
 * Missing text fields read as empty strings. A missing discount reads as 0, and the same clamp
 * applies on the way in.
 */
private fun DocumentSnapshot.toSupplier(): Supplier = Supplier(
    id = id,
    name = get<String?>("name").orEmpty(),
    taxId = get<String?>("taxId").orEmpty(),
    phone = get<String?>("phone").orEmpty(),
    email = get<String?>("email").orEmpty(),
    contactPerson = get<String?>("contactPerson").orEmpty(),
    address = get<String?>("address").orEmpty(),
    notes = get<String?>("notes").orEmpty(),
    discountPercent = (get<Double?>("discountPercent") ?: 0.0).coerceIn(0.0, 100.0),
)

/**
 * A missing invoiceDateMillis falls back to the current time, so each read of that document yields
 * a different date. A missing createdAtMillis becomes 0, and a blank supplierId or budgetId
 * becomes null.
 */
private fun DocumentSnapshot.toSupplierInvoice(): SupplierInvoice = SupplierInvoice(
    id = id,
    supplierId = get<String?>("supplierId")?.takeIf { it.isNotBlank() },
    supplierName = get<String?>("supplierName").orEmpty(),
    amount = get<Double?>("amount"),
    invoiceDateMillis = get<Long?>("invoiceDateMillis") ?: System.currentTimeMillis(),
    notes = get<String?>("notes").orEmpty(),
    localPdfPath = get<String?>("localPdfPath").orEmpty(),
    ocrText = get<String?>("ocrText").orEmpty(),
    ocrEngine = get<String?>("ocrEngine").orEmpty(),
    ocrAtMillis = get<Long?>("ocrAtMillis"),
    status = get<String?>("status") ?: "pending",
    createdAtMillis = get<Long?>("createdAtMillis") ?: 0L,
    sentAtMillis = get<Long?>("sentAtMillis"),
    budgetId = get<String?>("budgetId")?.takeIf { it.isNotBlank() },
    budgetTitle = get<String?>("budgetTitle").orEmpty(),
    clientName = get<String?>("clientName").orEmpty(),
    kind = SupplierInvoiceKind.normalize(get<String?>("kind")),
)
