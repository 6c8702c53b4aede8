/*
 * Pairs a payment list with an extras total, keeping both unchanged.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.BudgetPayment

internal fun combinePaymentsAndExtras(
    pays: List<BudgetPayment>,
    extras: Double,
): Pair<List<BudgetPayment>, Double> = pays to extras
