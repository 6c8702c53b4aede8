/*
 * Holds the shared rules for the budget form: checking a budget before it is saved, turning a
 * catalog item into a labor or material line, building text breakdowns of line totals, and parsing
 * and formatting decimals. applyCatalogToBudget first cleans its inputs and then branches on the
 * item kind. It returns one CatalogApplyResult: a finished line, prefilled form text for the user
 * to complete, or an error. Every new line gets its id from newBudgetLineId. formatBudgetDecimal
 * is used both for breakdowns and prefill text, and parseBudgetDecimal reads back what the user
 * types, accepting a comma or a dot.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetLaborLine
import com.draleria.shared.model.BudgetMaterialLine
import com.draleria.shared.model.CatalogItem
import com.draleria.shared.model.CatalogPackTier
import com.draleria.shared.model.budgetMaterialLine

import kotlin.random.Random

/**
 * Hours per working day, used to turn total labor hours into days.
 */
internal const val HoursPerWorkDay = 8.0

/**
 * Rounds up and never returns less than 1: zero or negative hours gives 1, 16 hours gives 2, and
 * 17 hours gives ceil(2.125) = 3.
 */
internal fun suggestedWorkingDaysFromHours(totalHours: Double): Int {
    if (totalHours <= 0) return 1
    return kotlin.math.ceil(totalHours / HoursPerWorkDay).toInt().coerceAtLeast(1)
}

/**
 * The id is the current time in milliseconds in base 36, a dash, and a random number from 100000
 * to 998999 inclusive, because the upper bound of nextInt is exclusive; uniqueness is not checked.
 */
fun newBudgetLineId(): String =
    "${System.currentTimeMillis().toString(36)}-${Random.nextInt(100000, 999999)}"

/**
 * The checks run in the order written and only the first failure's message is returned, or null if
 * all pass, so this order decides which single message the user sees.
 */
fun budgetContentValidationError(budget: Budget): String? = when {
    budget.clientId.isBlank() -> "Selecciona un cliente."
    budget.title.isBlank() -> "Pon un título al presupuesto."
    budget.estimatedDays < 1 -> "Indica la duración estimada en días (mínimo 1)."
    budget.laborLines.isEmpty() && budget.materialLines.isEmpty() ->
        "Añade al menos mano de obra o material."
    // A missing hourly rate is only an error when at least one labor line is hour-based;
    // unit-priced lines carry their own price.
    budget.laborLines.any { !it.isUnitPriced } && budget.hourlyRate <= 0 ->
        "Configura el precio/hora en Ajustes del móvil."
    // The VAT sign is only checked when the budget has labor lines.
    budget.laborLines.isNotEmpty() && budget.vatRate < 0 ->
        "El IVA no puede ser negativo."
    else -> null
}

/**
 * Only the exact strings "draft" and "sent" allow editing; any other value, including a different
 * case, does not.
 */
fun canEditBudgetOnDesktop(status: String): Boolean =
    status == "draft" || status == "sent"

/**
 * Convierte un elemento del catálogo en línea de presupuesto.
 * `pack` y `material` → materiales; `labor` con precio/hora → mano de obra o pre-relleno.
 */
fun applyCatalogToBudget(
    item: CatalogItem,
    packTier: CatalogPackTier? = null,
    partidaId: String? = null,
    quantity: Double = 1.0,
    hourlyRate: Double = 0.0,
    unitPriceOverride: Double? = null,
): CatalogApplyResult {
    // A blank partida id becomes null, so the line is not attached to an empty section.
    val pid = partidaId?.takeIf { it.isNotBlank() }
    // A zero or negative quantity falls back to 1.
    val qty = if (quantity > 0) quantity else 1.0
    // An override of zero or less is ignored, so the item's default price is used instead.
    val unitOverride = unitPriceOverride?.takeIf { it > 0 }
    return when (item.kind) {
        "pack" -> {
            // With no tier given, the first available tier is used; if there are none, tier is
            // null and the error below is returned.
            val tier = packTier ?: item.availablePackTiers().firstOrNull()
            val price = if (tier != null) item.priceForTier(tier) else 0.0
            // A blank description also ends here and shows the same missing-price message.
            if (item.description.isBlank() || tier == null || price <= 0) {
                CatalogApplyResult.Error("Este pack no tiene precios de gama configurados.")
            } else CatalogApplyResult.MaterialAdded(
                budgetMaterialLine(
                    id = newBudgetLineId(),
                    description = catalogMaterialDescription(
                        "${item.description} (${tier.shortLabel.lowercase()})",
                        item.unit,
                    ),
                    quantity = qty,
                    unitPrice = price,
                    partidaId = pid,
                ),
            )
        }
        "labor" -> when {
            // A blank description is checked before any pricing, so the user gets a prefilled form
            // instead of a line.
            item.description.isBlank() -> CatalogApplyResult.PrefillLabor(
                description = item.description,
                hoursText = "",
                message = "El ítem no tiene descripción. Complétalo y pulsa Añadir.",
            )
            // Unit-priced labor has hours set to 0, and its total comes from quantity and
            // unitPrice; the unit is trimmed.
            item.isUnitPricedLabor -> {
                val price = unitOverride ?: item.defaultPrice
                if (price <= 0) {
                    CatalogApplyResult.Error(
                        "Indica un precio por ${item.unit.ifBlank { "ud" }}.",
                    )
                } else CatalogApplyResult.LaborAdded(
                    BudgetLaborLine(
                        id = newBudgetLineId(),
                        description = catalogMaterialDescription(item.description, item.unit),
                        hours = 0.0,
                        partidaId = pid,
                        quantity = qty,
                        unit = item.unit.trim(),
                        unitPrice = price,
                    ),
                )
            }
            else -> {
                // Hour-based labor multiplies the item's hours by the quantity; for example, 2.5
                // hours with a quantity of 3 gives 7.5 hours.
                val hours = item.effectiveLaborHours(hourlyRate)
                if (hours != null && hours > 0) {
                    CatalogApplyResult.LaborAdded(
                        BudgetLaborLine(
                            id = newBudgetLineId(),
                            description = item.description,
                            hours = hours * qty,
                            partidaId = pid,
                        ),
                    )
                } else CatalogApplyResult.PrefillLabor(
                    description = item.description,
                    hoursText = "",
                    message =
                        if (item.defaultPrice > 0 && item.unit.isBlank() && hourlyRate <= 0) {
                            "Configura el precio/hora en Ajustes para usar este precio cerrado."
                        } else {
                            "El ítem no tiene horas ni precio válidos. Complétalos y pulsa Añadir."
                        },
                )
            }
        }
        "material" -> {
            // A material with a blank description or no positive price becomes a prefill that
            // keeps the quantity text, and keeps the price text only if the price is positive.
            val price = unitOverride ?: item.defaultPrice
            if (item.description.isBlank() || price <= 0) {
                CatalogApplyResult.PrefillMaterial(
                    description = item.description,
                    quantityText = formatBudgetDecimal(qty),
                    priceText = if (price > 0) formatBudgetDecimal(price) else "",
                    message = "El ítem no tiene precio válido. Complétalo y pulsa Añadir.",
                )
            } else CatalogApplyResult.MaterialAdded(
                budgetMaterialLine(
                    id = newBudgetLineId(),
                    description = catalogMaterialDescription(item.description, item.unit),
                    quantity = qty,
                    unitPrice = price,
                    partidaId = pid,
                ),
            )
        }
        else -> CatalogApplyResult.Error("Tipo de catálogo no soportado.")
    }
}

/**
 * Adds the unit in parentheses when it is not blank, so "Cemento" with "saco" becomes "Cemento
 * (saco)".
 */
internal fun catalogMaterialDescription(description: String, unit: String): String =
    if (unit.isNotBlank()) "$description ($unit)" else description

/**
 * Shows only the total when the line has no quantity breakdown, otherwise "quantity × unit price =
 * total".
 */
fun formatMaterialBreakdown(line: BudgetMaterialLine, formatMoney: (Double) -> String): String =
    if (!line.hasQuantityBreakdown) {
        formatMoney(line.lineTotal)
    } else {
        "${formatBudgetDecimal(line.effectiveQuantity)} × ${formatMoney(line.effectiveUnitPrice)} = ${formatMoney(line.lineTotal)}"
    }

fun formatLaborBreakdown(
    line: BudgetLaborLine,
    hourlyRate: Double,
    formatMoney: (Double) -> String,
    formatHours: (Double) -> String = { formatBudgetDecimal(it) },
): String {
    val total = line.lineTotal(hourlyRate)
    return if (line.isUnitPriced) {
        // A quantity of zero or less is shown as 0.
        val qty = if (line.quantity > 0) line.quantity else 0.0
        "${formatBudgetDecimal(qty)} ${line.unit.trim()} × ${formatMoney(line.unitPrice)} = ${formatMoney(total)}"
    } else {
        "${formatHours(line.hours)} × ${formatMoney(hourlyRate)} = ${formatMoney(total)}"
    }
}

/**
 * Accepts a comma or a dot as the decimal separator, so " 3,5 " gives 3.5; blank or unparsable
 * text gives null.
 */
fun parseBudgetDecimal(text: String): Double? {
    val normalized = text.trim().replace(',', '.')
    if (normalized.isBlank()) return null
    return normalized.toDoubleOrNull()
}

fun formatBudgetDecimal(value: Double): String {
    // Redondeo a dos decimales
    val rounded = kotlin.math.round(value * 100.0) / 100.0
    // Whole values are printed without ".0": 2.0 gives "2", 3.456 rounds to 3.46, and 2.5 stays
    // "2.5".
    return if (rounded == rounded.toLong().toDouble()) {
        rounded.toLong().toString()
    } else {
        rounded.toString()
    }
}
