/*
 * Helpers for budget and supplier models: they build a material line with a guarded quantity and
 * price, format a supplier's discount, and parse discount text.
 */
package com.draleria.shared.model

fun budgetMaterialLine(
    id: String,
    description: String,
    quantity: Double,
    unitPrice: Double,
    partidaId: String? = null,
): BudgetMaterialLine {
    // A zero or negative quantity counts as 1 and a negative price as 0.
    val qty = quantity.takeIf { it > 0 } ?: 1.0
    val price = unitPrice.coerceAtLeast(0.0)
    return BudgetMaterialLine(
        id,
        description,
        qty * price,
        qty,
        price,
        partidaId,
    )
}

fun Supplier.discountCaption(): String? =
    discountPercent.takeUnless { it <= 0.0 }?.let { pct ->
        val rounded = (pct * 10).let { kotlin.math.round(it) / 10 }
        val label = if (rounded % 1.0 == 0.0) rounded.toInt().toString() else rounded.toString()
        "Descuento $label %"
    }

/** Discount text of the supplier form: blank is 0, a decimal comma is accepted; unparsable or negative gives null. */
fun parseSupplierDiscount(text: String): Double? {
    val t = text.trim()
    if (t.isEmpty()) return 0.0
    return t.replace(',', '.').toDoubleOrNull()?.takeIf { it >= 0.0 }
}
