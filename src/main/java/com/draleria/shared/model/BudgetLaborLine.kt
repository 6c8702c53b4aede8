package com.draleria.shared.model

data class BudgetLaborLine(
    val id: String = "",
    val description: String = "",
    val hours: Double = 0.0,
    val partidaId: String? = null,
    /** Unidades (metros, piezas…) cuando el precio es por unidad en vez de horas. */
    val quantity: Double = 0.0,
    /** Unidad de medida (p. ej. m, ml, ud). Si no está en blanco y [hours] es 0 o menos, la línea es por cantidad. */
    val unit: String = "",
    /** Precio por [unit]. */
    val unitPrice: Double = 0.0,
) {
    /** Mano de obra por cantidad y precio unitario en vez de por horas. */
    val isUnitPriced: Boolean
        get() = unit.isNotBlank() && hours <= 0.0

    /**
     * Unit-priced lines ignore hourlyRate and treat non-positive quantity as zero, e.g. 3 m × 12.0
     * = 36.0.
     */
    fun lineTotal(hourlyRate: Double): Double =
        if (isUnitPriced) {
            (quantity.takeIf { it > 0.0 } ?: 0.0) * unitPrice
        } else {
            // Reached whenever unit is blank, whatever hours is.
            hours * hourlyRate
        }
}
