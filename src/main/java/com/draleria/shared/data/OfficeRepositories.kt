/*
 * Converts budgets, catalog items and clients between the shared model and Firestore documents. On
 * the write side, toEditableFirestoreMap and toFirestoreMap build plain maps, trim text and give
 * blank line ids a fresh one. On the read side, the DocumentSnapshot extensions read every field
 * with ServerTimestampBehavior.NONE and substitute defaults for absent or null values. Budget
 * partidas are sorted by order both when written and when read back. toFirestoreMap writes catalog
 * values as given, so only normalized zeroes the prices that an item's kind does not use.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetLaborLine
import com.draleria.shared.model.BudgetMaterialLine
import com.draleria.shared.model.BudgetPartida
import com.draleria.shared.model.CatalogItem
import com.draleria.shared.model.Client

import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior

/**
 * Builds the map for saving a budget. The totals (hours, labor, labor VAT, materials, overall)
 * come from Budget's own properties and are stored beside the lines, so the document carries them
 * ready-made. startDateMillis, quote numbers, acceptance and portal fields are not part of this
 * map. When isNew is false, status, createdAt, workFinished and invoiced are also left out.
 */
internal fun Budget.toEditableFirestoreMap(isNew: Boolean, nowMillis: Long): Map<String, Any?> {
    val labor = laborLines.map { line ->
        buildMap<String, Any?> {
            // A blank id is replaced by newBudgetLineId, so every written line has a non-empty id,
            // the same as material lines and partidas.
            put("id", line.id.ifBlank { newBudgetLineId() })
            put("description", line.description.trim())
            put("hours", line.hours)
            put("quantity", line.quantity)
            put("unit", line.unit.trim())
            put("unitPrice", line.unitPrice)
            // The partidaId key is omitted when null or blank rather than stored empty, and
            // toBudget turns a blank value back into null.
            if (!line.partidaId.isNullOrBlank()) put("partidaId", line.partidaId)
        }
    }
    // Material lines are stored with their effective quantity and unit price, while "price" holds
    // the line total and not a per-unit price; toBudget reads that total back into price.
    val materials = materialLines.map { line ->
        val qty = line.effectiveQuantity
        val unitPrice = line.effectiveUnitPrice
        val total = line.lineTotal
        buildMap<String, Any?> {
            put("id", line.id.ifBlank { newBudgetLineId() })
            put("description", line.description.trim())
            put("price", total)
            put("quantity", qty)
            put("unitPrice", unitPrice)
            if (!line.partidaId.isNullOrBlank()) put("partidaId", line.partidaId)
        }
    }
    // Sorting here keeps the stored array in partida order; toBudget sorts again on read, so the
    // order survives even if the array is edited elsewhere.
    val partidasMap = partidas.sortedBy { it.order }.map { p ->
        buildMap<String, Any?> {
            put("id", p.id.ifBlank { newBudgetLineId() })
            put("name", p.name.trim())
            put("order", p.order)
            put("status", p.status)
            // An open partida with no completion time gets no completedAtMillis key at all.
            if (p.completedAtMillis != null) put("completedAtMillis", p.completedAtMillis)
        }
    }
    return buildMap {
        put("clientId", clientId)
        put("clientName", clientName.trim())
        put("title", title.trim())
        put("hourlyRate", hourlyRate)
        put("vatRate", vatRate)
        put("laborLines", labor)
        put("materialLines", materials)
        put("partidas", partidasMap)
        put("internalNotes", internalNotes.trim())
        // The same floor of 1 is applied in toBudget, so 0 or -3 days is stored as 1 and read as
        // 1.
        put("estimatedDays", estimatedDays.coerceAtLeast(1))
        put("totalHours", totalHours)
        put("laborTotal", laborTotal)
        put("laborVatAmount", laborVatAmount)
        put("laborTotalWithVat", laborTotalWithVat)
        put("materialsTotal", materialsTotal)
        put("totalAmount", totalAmount)
        // updatedAt is refreshed on every save, while createdAt is written only in the isNew
        // branch below.
        put("updatedAt", nowMillis)
        // A new budget takes its status from the object, and both of its flags start at false,
        // whatever the object holds.
        if (isNew) {
            put("status", status)
            put("createdAt", nowMillis)
            put("workFinished", false)
            put("invoiced", false)
        }
    }
}

/**
 * Normalizes kind through CatalogItem.normalizeKind, trims the text, and keeps only the numeric
 * fields that the resulting kind uses, with negatives raised to 0.0. Labor keeps defaultHours and
 * defaultPrice, material keeps defaultPrice and purchasePrice, and pack keeps purchasePrice and
 * the three tier prices. Example: a material item with defaultHours 2.5, priceBasic 10 and
 * defaultPrice -5 comes out with all three at 0.0. Any other kind string gets every numeric field
 * zeroed.
 */
internal fun CatalogItem.normalized(): CatalogItem {
    val k = CatalogItem.normalizeKind(kind)
    return copy(
        kind = k,
        description = description.trim(),
        defaultHours = if (k == "labor") defaultHours.coerceAtLeast(0.0) else 0.0,
        defaultPrice = when (k) {
            "material" -> defaultPrice.coerceAtLeast(0.0)
            "labor" -> defaultPrice.coerceAtLeast(0.0)
            else -> 0.0
        },
        purchasePrice = when (k) {
            "material", "pack" -> purchasePrice.coerceAtLeast(0.0)
            else -> 0.0
        },
        unit = unit.trim(),
        notes = notes.trim(),
        category = category.trim(),
        priceBasic = if (k == "pack") priceBasic.coerceAtLeast(0.0) else 0.0,
        priceMid = if (k == "pack") priceMid.coerceAtLeast(0.0) else 0.0,
        priceHigh = if (k == "pack") priceHigh.coerceAtLeast(0.0) else 0.0,
    )
}

/**
 * Writes the values as they are, trimming only the text; kind is neither normalized nor checked.
 * The defaultQuantityOverride key is appended only when the override is non-null.
 */
internal fun CatalogItem.toFirestoreMap(): Map<String, Any> = mapOf(
    "kind" to kind,
    "description" to description.trim(),
    "defaultHours" to defaultHours,
    "defaultPrice" to defaultPrice,
    "purchasePrice" to purchasePrice,
    "unit" to unit.trim(),
    "notes" to notes.trim(),
    "category" to category.trim(),
    "priceBasic" to priceBasic,
    "priceMid" to priceMid,
    "priceHigh" to priceHigh,
    "createdAtMillis" to createdAtMillis,
    "priceUpdatedAtMillis" to priceUpdatedAtMillis,
) + listOfNotNull(defaultQuantityOverride?.let { "defaultQuantityOverride" to it })

/**
 * Reads a budget back. A missing line array becomes an empty list, and a blank partidaId becomes
 * null, matching how toEditableFirestoreMap omits it.
 */
internal fun DocumentSnapshot.toBudget(): Budget {
    val labor = (
        get<List<LaborLineDto>?>("laborLines", ServerTimestampBehavior.NONE)
            ?: emptyList()
        ).map { dto ->
        BudgetLaborLine(
            id = dto.id,
            description = dto.description,
            hours = dto.hours,
            partidaId = dto.partidaId?.takeIf { it.isNotBlank() },
            quantity = dto.quantity,
            unit = dto.unit,
            unitPrice = dto.unitPrice,
        )
    }
    // A stored quantity of zero or below is read as 1.0, for example 0.0 becomes 1.0. price
    // receives the stored line total unchanged.
    val materials = (
        get<List<MaterialLineDto>?>("materialLines", ServerTimestampBehavior.NONE)
            ?: emptyList()
        ).map { dto ->
        BudgetMaterialLine(
            id = dto.id,
            description = dto.description,
            price = dto.price,
            quantity = if (dto.quantity > 0.0) dto.quantity else 1.0,
            unitPrice = dto.unitPrice,
            partidaId = dto.partidaId?.takeIf { it.isNotBlank() },
        )
    }
    // A partida with a blank status is read as "open", and the list is sorted by order.
    val partidas = (get<List<PartidaDto>?>("partidas", ServerTimestampBehavior.NONE) ?: emptyList())
        .map { dto ->
            BudgetPartida(
                id = dto.id,
                name = dto.name,
                order = dto.order,
                status = dto.status.ifBlank { "open" },
                completedAtMillis = dto.completedAtMillis,
            )
        }
        .sortedBy { it.order }
    // Absent fields fall back to fixed defaults: vatRate 21.0, status "draft", recurrencePeriod
    // "none", and estimatedDays at least 1. Optional text fields such as quoteNumber and the
    // storage paths turn blank values into null. Whole numbers are read as Long and narrowed with
    // toInt.
    return Budget(
        id = id,
        clientId = get<String?>("clientId", ServerTimestampBehavior.NONE) ?: "",
        clientName = get<String?>("clientName", ServerTimestampBehavior.NONE) ?: "",
        title = get<String?>("title", ServerTimestampBehavior.NONE) ?: "",
        hourlyRate = get<Double?>("hourlyRate", ServerTimestampBehavior.NONE) ?: 0.0,
        vatRate = get<Double?>("vatRate", ServerTimestampBehavior.NONE) ?: 21.0,
        laborLines = labor,
        materialLines = materials,
        partidas = partidas,
        internalNotes = get<String?>("internalNotes", ServerTimestampBehavior.NONE) ?: "",
        estimatedDays = (get<Long?>("estimatedDays", ServerTimestampBehavior.NONE)?.toInt() ?: 1).coerceAtLeast(1),
        startDateMillis = get<Long?>("startDateMillis", ServerTimestampBehavior.NONE),
        workStartedAtMillis = get<Long?>("workStartedAtMillis", ServerTimestampBehavior.NONE),
        sentAtMillis = get<Long?>("sentAtMillis", ServerTimestampBehavior.NONE),
        status = get<String?>("status", ServerTimestampBehavior.NONE) ?: "draft",
        workFinished = get<Boolean?>("workFinished", ServerTimestampBehavior.NONE) ?: false,
        invoiced = get<Boolean?>("invoiced", ServerTimestampBehavior.NONE) ?: false,
        quoteNumber = get<String?>("quoteNumber", ServerTimestampBehavior.NONE)?.takeIf { it.isNotBlank() },
        quoteYear = get<Long?>("quoteYear", ServerTimestampBehavior.NONE)?.toInt(),
        acceptedNumber = get<String?>("acceptedNumber", ServerTimestampBehavior.NONE)?.takeIf { it.isNotBlank() },
        acceptedYear = get<Long?>("acceptedYear", ServerTimestampBehavior.NONE)?.toInt(),
        recurrencePeriod = get<String?>("recurrencePeriod", ServerTimestampBehavior.NONE)?.takeIf { it.isNotBlank() }
            ?: "none",
        acceptanceSignedAtMillis = get<Long?>("acceptanceSignedAtMillis", ServerTimestampBehavior.NONE),
        acceptanceSignerName = get<String?>("acceptanceSignerName", ServerTimestampBehavior.NONE) ?: "",
        acceptanceType = get<String?>("acceptanceType", ServerTimestampBehavior.NONE)?.takeIf { it.isNotBlank() },
        signatureStoragePath = get<String?>("signatureStoragePath", ServerTimestampBehavior.NONE)?.takeIf { it.isNotBlank() },
        workOrderPdfStoragePath = get<String?>("workOrderPdfStoragePath", ServerTimestampBehavior.NONE)?.takeIf { it.isNotBlank() },
        workOrderPdfFromApp = get<Boolean?>("workOrderPdfFromApp", ServerTimestampBehavior.NONE) ?: false,
        acceptanceSignaturePngBase64 = get<String?>("acceptanceSignaturePngBase64", ServerTimestampBehavior.NONE)
            ?.takeIf { it.isNotBlank() },
        clientPortalLinkActive = get<Boolean?>("clientPortalLinkActive", ServerTimestampBehavior.NONE) ?: false,
        clientPortalViewedAtMillis = get<Long?>("clientPortalViewedAtMillis", ServerTimestampBehavior.NONE),
        clientPortalLastViewedAtMillis = get<Long?>("clientPortalLastViewedAtMillis", ServerTimestampBehavior.NONE),
        // The count may be stored either as an integer or as a double.
        clientPortalViewCount = get<Long?>("clientPortalViewCount", ServerTimestampBehavior.NONE)?.toInt()
            ?: get<Double?>("clientPortalViewCount", ServerTimestampBehavior.NONE)?.toInt()
            ?: 0,
        clientPortalAcceptedNotify = get<Boolean?>("clientPortalAcceptedNotify", ServerTimestampBehavior.NONE) ?: false,
        clientRejectReason = get<String?>("clientRejectReason", ServerTimestampBehavior.NONE) ?: "",
        replyFollowUpCalledAtMillis = get<Long?>("replyFollowUpCalledAtMillis", ServerTimestampBehavior.NONE),
        replyFollowUpSnoozeUntilMillis = get<Long?>("replyFollowUpSnoozeUntilMillis", ServerTimestampBehavior.NONE),
    )
}

/**
 * Every client field that is absent or null is read as an empty string, so the Client never holds
 * null text.
 */
internal fun DocumentSnapshot.toClient(): Client = Client(
    id = id,
    name = get<String?>("name", ServerTimestampBehavior.NONE) ?: "",
    phone = get<String?>("phone", ServerTimestampBehavior.NONE) ?: "",
    address = get<String?>("address", ServerTimestampBehavior.NONE) ?: "",
    postalCode = get<String?>("postalCode", ServerTimestampBehavior.NONE) ?: "",
    city = get<String?>("city", ServerTimestampBehavior.NONE) ?: "",
    notes = get<String?>("notes", ServerTimestampBehavior.NONE) ?: "",
    email = get<String?>("email", ServerTimestampBehavior.NONE) ?: "",
)

/**
 * kind is normalized on read as well, but unused prices are not zeroed here; only normalized does
 * that. Absent numbers read as 0, and defaultQuantityOverride stays null when the key is missing.
 */
internal fun DocumentSnapshot.toCatalogItem(): CatalogItem = CatalogItem(
    id = id,
    kind = CatalogItem.normalizeKind(get<String?>("kind", ServerTimestampBehavior.NONE)),
    description = get<String?>("description", ServerTimestampBehavior.NONE) ?: "",
    defaultHours = get<Double?>("defaultHours", ServerTimestampBehavior.NONE) ?: 0.0,
    defaultPrice = get<Double?>("defaultPrice", ServerTimestampBehavior.NONE) ?: 0.0,
    purchasePrice = get<Double?>("purchasePrice", ServerTimestampBehavior.NONE) ?: 0.0,
    unit = get<String?>("unit", ServerTimestampBehavior.NONE) ?: "",
    notes = get<String?>("notes", ServerTimestampBehavior.NONE) ?: "",
    category = get<String?>("category", ServerTimestampBehavior.NONE) ?: "",
    priceBasic = get<Double?>("priceBasic", ServerTimestampBehavior.NONE) ?: 0.0,
    priceMid = get<Double?>("priceMid", ServerTimestampBehavior.NONE) ?: 0.0,
    priceHigh = get<Double?>("priceHigh", ServerTimestampBehavior.NONE) ?: 0.0,
    createdAtMillis = get<Long?>("createdAtMillis", ServerTimestampBehavior.NONE) ?: 0L,
    priceUpdatedAtMillis = get<Long?>("priceUpdatedAtMillis", ServerTimestampBehavior.NONE) ?: 0L,
    defaultQuantityOverride = get<Double?>("defaultQuantityOverride", ServerTimestampBehavior.NONE),
)
