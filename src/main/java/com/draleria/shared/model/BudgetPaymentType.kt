/*
 * Defines the string codes for budget payment types and the order they are offered in. label maps
 * each code to its display text and returns any unknown code unchanged.
 */
package com.draleria.shared.model

/**
 * Categorías básicas para cobros sobre un presupuesto.
 */
object BudgetPaymentType {
    const val ANTICIPO = "anticipo"
    const val A_CUENTA = "a_cuenta"
    const val LIQUIDACION = "liquidacion"

    val options: List<String> = listOf(ANTICIPO, A_CUENTA, LIQUIDACION)

    fun label(type: String): String = when (type) {
        ANTICIPO -> "Anticipo"
        A_CUENTA -> "A cuenta"
        LIQUIDACION -> "Liquidación"
        else -> type
    }
}
