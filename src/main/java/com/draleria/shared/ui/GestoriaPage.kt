package com.draleria.shared.ui

/**
 * Declaration order fixes each entry's ordinal.
 */
private enum class GestoriaPage {
    Hub, Expenses, NewExpense, CostControl, Suppliers, SupplierForm
}
