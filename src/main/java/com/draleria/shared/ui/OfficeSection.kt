/*
 * Lists the office screen's sections, each with its display label; declaration order fixes
 * ordinals and entries order.
 */
package com.draleria.shared.ui

internal enum class OfficeSection(val label: String) {
    Home("Inicio"),
    Visits("Visitas obras"),
    Personal("Personal"),
    Budgets("Presupuestos"),
    Clients("Clientes"),
    Catalog("Catálogo de precios"),
    Stock("Stock"),
    Gestoria("Gestoría"),
    Settings("Ajustes"),
}
