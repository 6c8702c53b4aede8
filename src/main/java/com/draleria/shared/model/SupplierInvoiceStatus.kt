/*
 * Holds the status constants and their display labels; an unrecognized status is shown as its raw
 * value.
 */
package com.draleria.shared.model

/** Estado de la factura para gestoría. */
object SupplierInvoiceStatus {
    const val PENDING = "pending"
    const val SENT = "sent"

    fun label(status: String): String =
        when (status) {
            PENDING -> "Pendiente gestoría"
            SENT -> "Enviada"
            else -> status
        }
}
