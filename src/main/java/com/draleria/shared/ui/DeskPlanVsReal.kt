package com.draleria.shared.ui

/**
 * Immutable value holding a budget title with assigned, clocked and missing name lists.
 */
internal data class DeskPlanVsReal(
    val budgetTitle: String,
    val assignedNames: List<String>,
    val clockedNames: List<String>,
    val missingNames: List<String>,
)
