/*
 * Turns a budget and an optional client into two billing aids: a Spanish plain-text summary meant
 * for copying into invoicing software, and a CSV export of the same data. Both use the budget's
 * client name first and fall back to the client record, share one address builder and round
 * amounts to cents. The text uses decimal commas and euro signs, while the CSV uses dot decimals,
 * with every cell passed through csvEscape. Labor lines carry VAT at budget.vatRate, while
 * material lines are treated as already including VAT.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.Client
import com.draleria.shared.schedule.platformFormatDateDmY
import kotlin.math.abs
import kotlin.math.round

/**
 * Builds the text in sections: client, job, labor (only when labor lines exist), materials (only
 * when material lines exist) and totals.
 */
fun buildBillingCopyText(budget: Budget, client: Client?): String {
    val lines = mutableListOf<String>()
    lines.add("DATOS PARA FACTURAR (copiar a tu programa)")
    lines.add("=========================================")
    lines.add("")
    lines.add("Cliente")
    lines.add("-------")
    // The name stored on the budget wins, and the client record's name is used only when it is
    // blank. A null client with a blank budget name gives "Nombre: " with nothing after it.
    lines.add("Nombre: ${budget.clientName.ifBlank { client?.name.orEmpty() }}")
    // Blank phone or email values are left out rather than printed empty.
    client?.phone?.takeIf { it.isNotBlank() }?.let { lines.add("Teléfono: $it") }
    client?.email?.takeIf { it.isNotBlank() }?.let { lines.add("Email: $it") }
    val address = clientBillingAddress(client)
    if (address.isNotBlank()) lines.add("Dirección: $address")
    lines.add("")
    lines.add("Trabajo")
    lines.add("-------")
    lines.add("Concepto: ${budget.title}")
    budget.startDateMillis?.let { lines.add("Fecha obra: ${platformFormatDateDmY(it)}") }
    if (budget.laborLines.isNotEmpty()) {
        lines.add("")
        lines.add("Mano de obra (IVA ${formatBillingDecimal(budget.vatRate)} %)")
        lines.add("--------------------------------")
        budget.laborLines.forEach { workLine ->
            val base = workLine.lineTotal(budget.hourlyRate)
            lines.add("· ${workLine.description}")
            if (workLine.isUnitPriced) {
                // Non-positive quantities print as 0.
                val qty = if (workLine.quantity > 0.0) workLine.quantity else 0.0
                lines.add(
                    "  ${formatBillingDecimal(qty)} ${workLine.unit.trim()} × " +
                        "${formatBillingMoney(workLine.unitPrice)} = ${formatBillingMoney(base)}",
                )
            } else {
                // Hour-based lines print hours times the budget's hourly rate. The amount after
                // "=" is whatever lineTotal returned.
                lines.add(
                    "  ${formatBillingHours(workLine.hours)} × " +
                        "${formatBillingMoney(budget.hourlyRate)} = ${formatBillingMoney(base)}",
                )
            }
        }
        // These totals come straight from Budget properties and are not summed from the lines
        // printed above.
        lines.add("Base mano de obra: ${formatBillingMoney(budget.laborTotal)}")
        lines.add("IVA mano de obra: ${formatBillingMoney(budget.laborVatAmount)}")
        lines.add("Mano de obra c/IVA: ${formatBillingMoney(budget.laborTotalWithVat)}")
    }
    if (budget.materialLines.isNotEmpty()) {
        lines.add("")
        lines.add("Materiales (IVA incluido)")
        lines.add("------------------------")
        budget.materialLines.forEach { materialLine ->
            lines.add(
                "· ${materialLine.description}: ${formatMaterialBreakdown(materialLine, ::formatBillingMoney)}",
            )
        }
        lines.add("Total materiales: ${formatBillingMoney(budget.materialsTotal)}")
    }
    lines.add("")
    lines.add("TOTALES")
    lines.add("-------")
    lines.add("Total a facturar: ${formatBillingMoney(budget.totalAmount)}")
    lines.add("")
    lines.add("Nota: este texto no es una factura. Úsalo solo como ayuda para copiar datos.")
    // Lines are joined with "\n", so there is no trailing newline.
    return lines.joinToString("\n")
}

/**
 * Writes 17 columns. Every row repeats the budget id, title and client fields, so each row can be
 * read on its own.
 */
fun buildBillingExportCsv(budget: Budget, client: Client?): String = buildString {
    val headers = arrayOf(
        "seccion",
        "tipo_linea",
        "presupuesto_id",
        "concepto",
        "cliente_nombre",
        "cliente_telefono",
        "cliente_email",
        "cliente_direccion",
        "descripcion",
        "cantidad",
        "unidad",
        "precio_unitario",
        "base",
        "iva_pct",
        "iva_importe",
        "total",
        "iva_incluido",
    )
    appendLine(headers.joinToString(",") { csvEscape(it) })
    val clientName = budget.clientName.ifBlank { client?.name.orEmpty() }
    val phone = client?.phone.orEmpty()
    val email = client?.email.orEmpty()
    val address = clientBillingAddress(client)
    // Meta rows put the field name in tipo_linea and its value in descripcion. All numeric columns
    // are left empty.
    fun appendMeta(field: String, value: String) {
        val cells = arrayOf(
            "meta",
            field,
            budget.id,
            budget.title,
            clientName,
            phone,
            email,
            address,
            value,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )
        appendLine(cells.joinToString(",") { csvEscape(it) })
    }
    appendMeta("titulo", budget.title)
    appendMeta("tarifa_hora", formatExportNumber(budget.hourlyRate))
    appendMeta("iva_mano_obra_pct", formatExportNumber(budget.vatRate))
    // The fecha_obra row is written only when the budget has a start date.
    budget.startDateMillis?.let { appendMeta("fecha_obra", platformFormatDateDmY(it)) }
    budget.laborLines.forEach { workLine ->
        val base = workLine.lineTotal(budget.hourlyRate)
        // VAT is computed per line from the base. For example, base 100 at vatRate 21 gives vat
        // 21.00 and total 121.00.
        val vat = base * (budget.vatRate / 100.0)
        val qty = if (workLine.isUnitPriced) {
            if (workLine.quantity > 0.0) workLine.quantity else 0.0
        } else {
            workLine.hours
        }
        // Unit-priced lines with a blank unit fall back to "ud". Hourly lines always use "h".
        val unit = if (workLine.isUnitPriced) workLine.unit.trim().ifBlank { "ud" } else "h"
        val price = if (workLine.isUnitPriced) workLine.unitPrice else budget.hourlyRate
        val row = arrayOf(
            "linea",
            "labor",
            budget.id,
            budget.title,
            clientName,
            phone,
            email,
            address,
            workLine.description,
            formatExportNumber(qty),
            unit,
            formatExportNumber(price),
            formatExportNumber(base),
            formatExportNumber(budget.vatRate),
            formatExportNumber(vat),
            formatExportNumber(base + vat),
            "false",
        )
        appendLine(row.joinToString(",") { csvEscape(it) })
    }
    // Material rows always use unit "ud" and leave the VAT columns blank. Both base and total are
    // lineTotal, and iva_incluido is "true".
    budget.materialLines.forEach { materialLine ->
        val row = arrayOf(
            "linea",
            "material",
            budget.id,
            budget.title,
            clientName,
            phone,
            email,
            address,
            materialLine.description,
            formatExportNumber(materialLine.effectiveQuantity),
            "ud",
            formatExportNumber(materialLine.effectiveUnitPrice),
            formatExportNumber(materialLine.lineTotal),
            "",
            "",
            formatExportNumber(materialLine.lineTotal),
            "true",
        )
        appendLine(row.joinToString(",") { csvEscape(it) })
    }
    // The label goes into both tipo_linea and descripcion. The amount goes only into the total
    // column.
    fun appendTotal(label: String, value: Double) {
        val row = arrayOf(
            "total",
            label,
            budget.id,
            budget.title,
            clientName,
            phone,
            email,
            address,
            label,
            "",
            "",
            "",
            "",
            "",
            "",
            formatExportNumber(value),
            "",
        )
        appendLine(row.joinToString(",") { csvEscape(it) })
    }
    appendTotal("mano_obra_base", budget.laborTotal)
    appendTotal("mano_obra_iva", budget.laborVatAmount)
    appendTotal("mano_obra_con_iva", budget.laborTotalWithVat)
    appendTotal("materiales", budget.materialsTotal)
    appendTotal("total_a_facturar", budget.totalAmount)
}

// "street, postal code city", leaving out blank parts.
private fun clientBillingAddress(client: Client?): String {
    // A null client yields an empty address, which the callers treat as absent.
    if (client == null) return ""
    // For example, address "Street 1", a blank postal code and city "Town" give "Street 1, Town".
    // When all three parts are blank, the result is "".
    return listOfNotNull(
        client.address.takeIf { it.isNotBlank() },
        listOfNotNull(
            client.postalCode.takeIf { it.isNotBlank() },
            client.city.takeIf { it.isNotBlank() },
        ).joinToString(" ").ifBlank { null },
    ).joinToString(", ")
}

// Amount rounded to cents with a decimal comma and the euro sign, e.g. "12,50 €".
private fun formatBillingMoney(value: Double): String {
    // The value is rounded to cents first and then split. For example, 7.006 becomes 7.01, so
    // whole is 7, frac is 1 and the output is "7,01 €". toLong truncates toward zero, so abs keeps
    // the fraction digits unsigned.
    val cents = Math.round(value * 100.0) / 100.0
    val whole = cents.toLong()
    val frac = abs(round((cents - whole) * 100.0).toInt())
    return "$whole,${frac.toString().padStart(2, '0')} €"
}

/**
 * Whole numbers print without decimals, so 21.0 gives "21". Other values are rounded to two places
 * and printed through Double.toString with a dot, so 10.5 gives "10.5".
 */
private fun formatBillingDecimal(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else (round(value * 100.0) / 100.0).toString()

/**
 * Follows the same rule as formatBillingDecimal plus an " h" suffix, so 2.0 gives "2 h" and 2.5
 * gives "2.5 h".
 */
private fun formatBillingHours(value: Double): String =
    if (value % 1.0 == 0.0) "${value.toInt()} h" else "${round(value * 100.0) / 100.0} h"

/**
 * Matches formatBillingMoney but uses a dot and no currency sign, so 3.1 gives "3.10".
 */
private fun formatExportNumber(value: Double): String {
    val cents = Math.round(value * 100.0) / 100.0
    val whole = cents.toLong()
    val frac = abs(round((cents - whole) * 100.0).toInt())
    return "$whole.${frac.toString().padStart(2, '0')}"
}

private fun csvEscape(value: String): String {
    // A value is quoted only when it contains a comma, a double quote, CR or LF. Embedded quotes
    // are doubled, so 5" tube becomes "5"" tube" inside quotes.
    val needsQuotes = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
    val escaped = value.replace("\"", "\"\"")
    return if (needsQuotes) "\"$escaped\"" else escaped
}
