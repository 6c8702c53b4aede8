/*
 * Records an amount tied to a parent budget, with empty defaults.
 */
package com.draleria.shared.model

data class BudgetExtra(
    val id: String = "",
    val parentBudgetId: String = "",
    val amount: Double = 0.0,
)
