/*
 * Tests the billing export of a budget in two shapes: the text copy, checked line by line against
 * Spanish labels and comma-decimal euro amounts, and the CSV, parsed back into cells and checked
 * column by column. Both tests share one fixture budget and client, and the amounts they expect
 * agree. Labor 60 + 36 = 96, with 21 % VAT of 20.16 giving 116.16. Materials 10 + 7.35 = 17.35.
 * The total to bill is 133.51, so VAT falls on labor only.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetLaborLine
import com.draleria.shared.model.BudgetMaterialLine
import com.draleria.shared.model.Client
import com.draleria.shared.schedule.CivilDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BillingCopyLogicTest {
    /**
     * The fixture mixes one hourly labor line (2 h × 30), one per-unit line with a padded unit and
     * quotes in its text, one quantity × price material and one fixed-price material. The comma in
     * the title forces CSV quoting, and the start time of 10:00 on 5 March prints as 05/03/2024.
     */
    private val budget = Budget(
        id = "b1", title = "Reforma, baño", hourlyRate = 30.0, vatRate = 21.0,
        laborLines = listOf(
            BudgetLaborLine(description = "Instalar", hours = 2.0),
            BudgetLaborLine(description = "Tubo \"PVC\"", unit = " m ", quantity = 3.0, unitPrice = 12.0),
        ),
        materialLines = listOf(
            BudgetMaterialLine(description = "Cable", quantity = 2.0, unitPrice = 5.0),
            BudgetMaterialLine(description = "Caja", price = 7.35),
        ),
        startDateMillis = CivilDate(2024, 3, 5).toEpochMillis() + 10 * 3_600_000L,
    )
    private val client = Client(name = "Ana", phone = "600", address = "Calle 1", postalCode = "28001", city = "Madrid")

    /** Splits one CSV record, honouring quoted cells. */
    private fun cells(line: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // This case must come before the plain quote toggle: inside quotes a doubled quote
                // becomes one literal quote, and the extra i++ skips its second half.
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { sb.append('"'); i++ }
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { out += sb.toString(); sb.clear() }
                else -> sb.append(c)
            }
            i++
        }
        // The last cell has no trailing comma, so it is added here. An empty line therefore yields
        // one empty cell, not none.
        return out + sb.toString()
    }

    @Test
    fun copyTextListsClientLinesAndTotals() {
        val text = buildBillingCopyText(budget, client)
        val lines = text.lines()
        listOf(
            "Nombre: Ana", "Teléfono: 600", "Dirección: Calle 1, 28001 Madrid", "Concepto: Reforma, baño",
            "Fecha obra: 05/03/2024", "Mano de obra (IVA 21 %)", "  2 h × 30,00 € = 60,00 €",
            "  3 m × 12,00 € = 36,00 €", "Base mano de obra: 96,00 €", "IVA mano de obra: 20,16 €",
            "Mano de obra c/IVA: 116,16 €", "· Cable: 2 × 5,00 € = 10,00 €", "· Caja: 7,35 €",
            "Total materiales: 17,35 €", "Total a facturar: 133,51 €",
        ).forEach { assertTrue(it in lines, it) }
        // A blank email on the client produces no email line at all, and the copy has no trailing
        // newline.
        assertFalse(lines.any { it.startsWith("Email") }, "blank email is left out")
        assertFalse(text.endsWith("\n"))

        // This variant expects that a client name stored on the budget overrides the client's own
        // name. Empty address parts collapse to just the city, and a whitespace-only phone counts
        // as blank. No labor lines drops the whole labor section, and a null start date drops the
        // date line.
        val bare = buildBillingCopyText(
            budget.copy(clientName = "Luis", laborLines = emptyList(), startDateMillis = null),
            client.copy(address = "", postalCode = "", city = "Sevilla", phone = " "),
        ).lines()
        assertTrue("Nombre: Luis" in bare, "name on the budget wins")
        assertTrue("Dirección: Sevilla" in bare)
        assertFalse(bare.any { it.startsWith("Mano de obra") || it.startsWith("Teléfono") || it.startsWith("Fecha obra") })
        // With no client the name line stays, with an empty value, while the address is omitted.
        // Empty material lines also drop the materials section.
        val noClient = buildBillingCopyText(budget.copy(materialLines = emptyList()), null).lines()
        assertTrue("Nombre: " in noClient)
        assertFalse(noClient.any { it.startsWith("Dirección") || it.startsWith("Materiales") })
        // A fractional VAT rate keeps its dot and its decimal in the labor heading.
        assertTrue("Mano de obra (IVA 10.5 %)" in buildBillingCopyText(budget.copy(vatRate = 10.5), null).lines())
        // cents are rounded half up, as documented: 12.345 -> 12,35 €
        val halfCent = budget.copy(laborLines = emptyList(), materialLines = listOf(BudgetMaterialLine(description = "X", price = 12.345)))
        assertTrue("· X: 12,35 €" in buildBillingCopyText(halfCent, null).lines())
        // The same half-cent case in the CSV uses a dot decimal, and the row's last cell is true
        // for material lines.
        assertTrue(",12.35,true" in buildBillingExportCsv(halfCent, null))
    }

    @Test
    fun exportCsvRowsLineUpWithHeaders() {
        // The trimEnd('\r') lets the check pass whether the export ends rows with CRLF or LF.
        val rows = buildBillingExportCsv(budget, client).trimEnd('\n').split("\n").map { cells(it.trimEnd('\r')) }
        val header = rows.first()
        assertEquals(17, header.size)
        rows.forEach { assertEquals(17, it.size, it.toString()) }
        // Rows are keyed by their first two cells (row kind, subtype). A duplicate pair would
        // silently keep only the last row, which is acceptable only for the unique meta rows
        // looked up here.
        val byType = rows.drop(1).associate { (it[0] to it[1]) to it }
        fun col(row: List<String>, name: String) = row[header.indexOf(name)]

        // The meta row for the hourly rate puts the rate in descripcion with two dot decimals, and
        // carries the budget title in the concepto column.
        val meta = byType.getValue("meta" to "tarifa_hora")
        assertEquals("30.00", col(meta, "descripcion"))
        assertEquals("Reforma, baño", col(meta, "concepto"))
        assertEquals("05/03/2024", col(byType.getValue("meta" to "fecha_obra"), "descripcion"))

        val labor = rows.filter { it[1] == "labor" }
        // Columns 8 to 16 of a labor row hold description, quantity, unit, unit price, base, VAT
        // rate, VAT amount, total and the material flag. For example, 60.00 × 21 % = 12.60, giving
        // 72.60. The hourly line gets unit h, and the padded " m " comes out trimmed.
        assertEquals(listOf("Instalar", "2.00", "h", "30.00", "60.00", "21.00", "12.60", "72.60", "false"), labor[0].subList(8, 17))
        assertEquals(listOf("Tubo \"PVC\"", "3.00", "m", "12.00", "36.00", "21.00", "7.56", "43.56", "false"), labor[1].subList(8, 17))
        val caja = rows.single { it[1] == "material" && it[8] == "Caja" }
        // A fixed-price material is written as quantity 1.00, unit ud, and equal unit price, base
        // and total of 7.35. Its two VAT cells are left empty.
        assertEquals(listOf("1.00", "ud", "7.35", "7.35", "", "", "7.35", "true"), caja.subList(9, 17))

        val totals = rows.filter { it[0] == "total" }.associate { it[1] to it }
        // associate keeps insertion order, so this also checks that the total rows appear in
        // exactly this order.
        assertEquals(listOf("mano_obra_base", "mano_obra_iva", "mano_obra_con_iva", "materiales", "total_a_facturar"), totals.keys.toList())
        assertEquals("133.51", col(totals.getValue("total_a_facturar"), "total"))
        assertEquals("20.16", col(totals.getValue("mano_obra_iva"), "total"))
        assertEquals("mano_obra_iva", col(totals.getValue("mano_obra_iva"), "descripcion"))

        val raw = buildBillingExportCsv(budget.copy(startDateMillis = null), null)
        assertTrue("\"Reforma, baño\"" in raw && "\"Tubo \"\"PVC\"\"\"" in raw, "RFC 4180 quoting")
        assertFalse("fecha_obra" in raw)
    }
}
