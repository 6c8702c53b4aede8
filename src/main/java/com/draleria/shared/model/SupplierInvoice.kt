/*
 * Holds one locally stored supplier invoice PDF with its OCR result, gestoría status and optional
 * budget link; computed flags compare status and kind against the constant objects.
 */
package com.draleria.shared.model

/**
 * Factura PDF de proveedor (local).
 * Gasto (coste de proveedor en obra) o ingreso asignado a una obra.
 */
data class SupplierInvoice(
    val id: String = "",
    val supplierId: String? = null,
    val supplierName: String = "",
    val amount: Double? = null,
    val invoiceDateMillis: Long = 0L,
    val notes: String = "",
    val localPdfPath: String = "",
    val ocrText: String = "",
    val ocrEngine: String = "",
    val ocrAtMillis: Long? = null,
    val status: String = SupplierInvoiceStatus.PENDING,
    val createdAtMillis: Long = 0L,
    val sentAtMillis: Long? = null,
    val budgetId: String? = null,
    val budgetTitle: String = "",
    val clientName: String = "",
    val kind: String = SupplierInvoiceKind.EXPENSE
) {
    /**
     * Exact, case-sensitive match; status is not normalized the way kind is.
     */
    val isPending: Boolean
        get() = status == SupplierInvoiceStatus.PENDING

    /**
     * A null or blank budgetId counts as unassigned.
     */
    val isAssignedToWork: Boolean
        get() = !budgetId.isNullOrBlank()

    /**
     * Normalizing first makes " Income " count as income and any unknown value count as expense.
     */
    val isIncome: Boolean
        get() = SupplierInvoiceKind.normalize(kind) == SupplierInvoiceKind.INCOME
}
