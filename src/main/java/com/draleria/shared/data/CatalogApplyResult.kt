/*
 * Sealed set of outcomes: a ready labor or material line, prefill text for a labor or material
 * form with a message, or an error message.
 */
package com.draleria.shared.data

import com.draleria.shared.model.BudgetLaborLine
import com.draleria.shared.model.BudgetMaterialLine

sealed class CatalogApplyResult {
    data class LaborAdded(val line: BudgetLaborLine) : CatalogApplyResult()
    data class MaterialAdded(val line: BudgetMaterialLine) : CatalogApplyResult()
    data class PrefillLabor(
        val description: String,
        val hoursText: String,
        val message: String,
    ) : CatalogApplyResult()

    /**
     * quantityText defaults to "1" when omitted, while PrefillLabor's hoursText must always be
     * given.
     */
    data class PrefillMaterial(
        val description: String,
        val quantityText: String = "1",
        val priceText: String,
        val message: String,
    ) : CatalogApplyResult()

    data class Error(val message: String) : CatalogApplyResult()
}
