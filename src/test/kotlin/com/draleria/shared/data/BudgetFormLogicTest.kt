/*
 * Tests the budget form's pure helpers. These cover the working-days suggestion, validation order
 * and editability by status. They also cover turning a catalog item into a labor or material line,
 * or into a prefill with a message when the item lacks data. The rest covers decimal parsing and
 * formatting, breakdown texts and budget totals per partida. The fixtures are one hourly line, one
 * per-meter line and one quantity × price material, and several cases reuse them with copy.
 */
package com.draleria.shared.data

import com.draleria.shared.data.CatalogApplyResult.Error
import com.draleria.shared.data.CatalogApplyResult.LaborAdded
import com.draleria.shared.data.CatalogApplyResult.MaterialAdded
import com.draleria.shared.data.CatalogApplyResult.PrefillLabor
import com.draleria.shared.data.CatalogApplyResult.PrefillMaterial
import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetLaborLine
import com.draleria.shared.model.BudgetMaterialLine
import com.draleria.shared.model.CatalogItem
import com.draleria.shared.model.CatalogPackTier
import com.draleria.shared.model.budgetMaterialLine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BudgetFormLogicTest {
    private val hourly = BudgetLaborLine(description = "Instalar", hours = 2.0)
    private val perMeter = BudgetLaborLine(description = "Tubo", unit = "m", quantity = 3.0, unitPrice = 12.0)
    private val material = BudgetMaterialLine(description = "Cable", quantity = 2.0, unitPrice = 5.0)
    private val valid = Budget(clientId = "c", title = "Obra", hourlyRate = 30.0, laborLines = listOf(hourly))
    /**
     * This formatter is passed to the breakdown functions so their expected strings stay free of
     * locale formatting.
     */
    private fun money(v: Double) = "${formatBudgetDecimal(v)}€"

    @Test
    fun suggestedDaysRoundUpToWholeDays() {
        assertEquals(1, suggestedWorkingDaysFromHours(0.0))
        assertEquals(1, suggestedWorkingDaysFromHours(8.0))
        assertEquals(3, suggestedWorkingDaysFromHours(17.0))
    }

    @Test
    fun validationReportsFirstFailingRuleInOrder() {
        assertNull(budgetContentValidationError(valid))
        assertEquals("Selecciona un cliente.", budgetContentValidationError(valid.copy(clientId = " ", title = "")))
        assertEquals("Pon un título al presupuesto.", budgetContentValidationError(valid.copy(title = " ", estimatedDays = 0)))
        assertEquals("Indica la duración estimada en días (mínimo 1).", budgetContentValidationError(valid.copy(estimatedDays = 0, laborLines = emptyList())))
        assertEquals("Añade al menos mano de obra o material.", budgetContentValidationError(valid.copy(laborLines = emptyList())))
        assertEquals("Configura el precio/hora en Ajustes del móvil.", budgetContentValidationError(valid.copy(hourlyRate = 0.0, vatRate = -1.0)))
        assertEquals("El IVA no puede ser negativo.", budgetContentValidationError(valid.copy(vatRate = -1.0)))
        // rate only matters for hourly lines, VAT only for labor
        assertNull(budgetContentValidationError(valid.copy(hourlyRate = 0.0, laborLines = listOf(perMeter))))
        assertNull(budgetContentValidationError(valid.copy(vatRate = -1.0, laborLines = emptyList(), materialLines = listOf(material))))
        // Only the exact lower-case statuses draft and sent are editable; the match is
        // case-sensitive.
        assertTrue(canEditBudgetOnDesktop("draft") && canEditBudgetOnDesktop("sent"))
        listOf("accepted", "Draft").forEach { assertFalse(canEditBudgetOnDesktop(it), it) }
    }

    @Test
    fun catalogPackUsesTierPrice() {
        val pack = CatalogItem(kind = "pack", description = "Cuadro", unit = "ud", priceMid = 100.0, priceHigh = 150.0)
        val first = assertIs<MaterialAdded>(applyCatalogToBudget(pack, partidaId = " ", quantity = 0.0)).line
        assertEquals("Cuadro (medio) (ud)", first.description)
        assertEquals(100.0, first.lineTotal)
        assertEquals(1.0, first.quantity)
        assertNull(first.partidaId)
        // At the high tier the total is 150 × 2 = 300. A tier with no price, a pack with no prices
        // at all, or an unknown kind each give an Error.
        val high = assertIs<MaterialAdded>(applyCatalogToBudget(pack, CatalogPackTier.HIGH, "p1", 2.0)).line
        assertEquals(300.0, high.lineTotal)
        assertEquals("p1", high.partidaId)
        assertIs<Error>(applyCatalogToBudget(pack, CatalogPackTier.BASIC))
        assertIs<Error>(applyCatalogToBudget(pack.copy(priceMid = 0.0, priceHigh = 0.0)))
        assertIs<Error>(applyCatalogToBudget(pack.copy(kind = "otro")))
    }

    @Test
    fun catalogLaborByUnitOrByHours() {
        val unit = CatalogItem(kind = "labor", description = "Roza", unit = " m ", defaultPrice = 8.0)
        val u = assertIs<LaborAdded>(applyCatalogToBudget(unit, quantity = 5.0, unitPriceOverride = 10.0)).line
        assertEquals("m", u.unit)
        assertEquals(50.0, u.lineTotal(0.0))
        assertEquals(40.0, assertIs<LaborAdded>(applyCatalogToBudget(unit, quantity = 5.0, unitPriceOverride = -1.0)).line.lineTotal(0.0))
        assertEquals("Indica un precio por m.", assertIs<Error>(applyCatalogToBudget(unit.copy(unit = "m", defaultPrice = 0.0))).message)

        // An hours-based item multiplies its default hours by the quantity: 1.5 × 4 = 6 h.
        val hours = CatalogItem(kind = "labor", description = "Punto de luz", defaultHours = 1.5)
        assertEquals(6.0, assertIs<LaborAdded>(applyCatalogToBudget(hours, quantity = 4.0)).line.hours)
        // A closed price is turned into hours through the rate: 90 / 30 = 3 h. Without a rate, or
        // with no valid price or hours, the result is a PrefillLabor with an explanatory message
        // instead of a line.
        val closed = CatalogItem(kind = "labor", description = "Boletín", defaultPrice = 90.0)
        assertEquals(3.0, assertIs<LaborAdded>(applyCatalogToBudget(closed, hourlyRate = 30.0)).line.hours)
        assertEquals(
            "Configura el precio/hora en Ajustes para usar este precio cerrado.",
            assertIs<PrefillLabor>(applyCatalogToBudget(closed)).message,
        )
        assertEquals(
            "El ítem no tiene horas ni precio válidos. Complétalos y pulsa Añadir.",
            assertIs<PrefillLabor>(applyCatalogToBudget(closed.copy(defaultPrice = 0.0), hourlyRate = 30.0)).message,
        )
        assertEquals(
            "El ítem no tiene descripción. Complétalo y pulsa Añadir.",
            assertIs<PrefillLabor>(applyCatalogToBudget(hours.copy(description = ""))).message,
        )
    }

    @Test
    fun catalogMaterialNeedsPriceAndDescription() {
        val cable = CatalogItem(kind = "material", description = "Cable", unit = "m", defaultPrice = 2.0)
        val line = assertIs<MaterialAdded>(applyCatalogToBudget(cable, quantity = 2.5, unitPriceOverride = 4.0)).line
        assertEquals("Cable (m)", line.description)
        assertEquals(10.0, line.lineTotal)
        // Missing price or description gives a PrefillMaterial whose texts carry whatever the item
        // did have. The quantity 2.5 prints as 2.5, and default quantity 1 and price 2 print
        // without decimals.
        val noPrice = assertIs<PrefillMaterial>(applyCatalogToBudget(cable.copy(defaultPrice = 0.0), quantity = 2.5))
        assertEquals("2.5", noPrice.quantityText)
        assertEquals("", noPrice.priceText)
        val noDesc = assertIs<PrefillMaterial>(applyCatalogToBudget(cable.copy(description = "")))
        assertEquals("2", noDesc.priceText)
        assertEquals("1", noDesc.quantityText)
    }

    @Test
    fun decimalParsingAndFormatting() {
        assertEquals(12.5, parseBudgetDecimal(" 12,5 "))
        listOf("", "  ", "1.234,5", "abc").forEach { assertNull(parseBudgetDecimal(it), it) }
        assertEquals("3", formatBudgetDecimal(3.0))
        assertEquals("2.5", formatBudgetDecimal(2.499))
        assertEquals("1.23", formatBudgetDecimal(1.234))
        // A fixed-price material shows only its amount. Labor shows hours × rate, or quantity,
        // unit and unit price, and a negative quantity is shown and totalled as 0.
        assertEquals("7€", formatMaterialBreakdown(BudgetMaterialLine(price = 7.0), ::money))
        assertEquals("2 × 5€ = 10€", formatMaterialBreakdown(material, ::money))
        assertEquals("2 × 30€ = 60€", formatLaborBreakdown(hourly, 30.0, ::money))
        assertEquals("3 m × 12€ = 36€", formatLaborBreakdown(perMeter, 30.0, ::money))
        assertEquals("0 m × 12€ = 0€", formatLaborBreakdown(perMeter.copy(quantity = -2.0), 30.0, ::money))
    }

    @Test
    fun budgetTotalsApplyVatToLaborOnly() {
        val b = Budget(
            hourlyRate = 50.0, vatRate = 21.0,
            laborLines = listOf(hourly.copy(partidaId = "a"), perMeter.copy(quantity = 2.0, unitPrice = 50.0, partidaId = "b")),
            materialLines = listOf(BudgetMaterialLine(price = 80.0, partidaId = "a")),
        )
        assertEquals(2.0, b.totalHours)
        assertEquals(322.0, b.totalAmount, 1e-9)
        // Per partida: a = 100 × 1.21 + 80 = 201, b = 100 × 1.21 = 121, and an unknown partida
        // gets 0.
        assertEquals(201.0, b.partidaAmount("a"), 1e-9)
        assertEquals(121.0, b.partidaAmount("b"), 1e-9)
        assertEquals(0.0, b.partidaAmount("zz"))
        // material line totals and the factory's clamps
        assertEquals(30.0, BudgetMaterialLine(price = 30.0, quantity = 0.0, unitPrice = 9.0).lineTotal)
        // The factory clamps a negative quantity to 1 and a negative unit price to 0. Valid inputs
        // multiply as usual: 2.5 × 3 = 7.5.
        val clamped = budgetMaterialLine("i", "d", quantity = -1.0, unitPrice = -5.0)
        assertEquals(1.0, clamped.quantity)
        assertEquals(0.0, clamped.lineTotal)
        assertEquals(7.5, budgetMaterialLine("i", "d", 2.5, 3.0).lineTotal)
    }
}
