package com.draleria.shared.model

/** Gasto (factura proveedor) o ingreso de una obra, guardado en [SupplierInvoice.kind]. */
object SupplierInvoiceKind {
    const val EXPENSE = "expense"
    const val INCOME = "income"

    /**
     * Null, blank and unknown values fall back to EXPENSE; " Income " becomes INCOME.
     */
    fun normalize(raw: String?): String =
        if (raw?.trim()?.equals(INCOME, ignoreCase = true) == true) INCOME else EXPENSE

    fun label(kind: String): String =
        when (normalize(kind)) {
            INCOME -> "Ingreso"
            else -> "Gasto"
        }
}
