package com.draleria.shared.model

data class BudgetMaterialLine(
    val id: String = "",
    val description: String = "",
    /** Total de la línea cuando no hay precio unitario. */
    val price: Double = 0.0,
    val quantity: Double = 1.0,
    val unitPrice: Double = 0.0,
    val partidaId: String? = null,
) {
    /**
     * Non-positive quantities count as 1, so the division below never divides by zero.
     */
    val effectiveQuantity: Double
        get() = quantity.takeIf { it > 0 } ?: 1.0

    /**
     * Falls back to price spread over quantity, e.g. price 30.0, quantity 3 gives 10.0.
     */
    val effectiveUnitPrice: Double
        get() = unitPrice.takeIf { it > 0 } ?: (price / effectiveQuantity)

    /** Total de esta línea: cantidad × precio unitario (o [price] si no hay precio unitario). */
    val lineTotal: Double
        get() = if (unitPrice > 0.0 && quantity > 0.0) quantity * unitPrice else price

    val hasQuantityBreakdown: Boolean
        get() = unitPrice > 0.0
}
