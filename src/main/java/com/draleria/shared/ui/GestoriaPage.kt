/*
 * Enumerates six fixed page values, whose ordinals follow declaration order.
 */
package com.draleria.shared.ui

internal enum class GestoriaPage {
    Hub, Expenses, NewExpense, CostControl, Suppliers, SupplierForm
}
