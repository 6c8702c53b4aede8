package com.draleria.shared.data

import com.draleria.shared.model.OfficeStockItem
import com.draleria.shared.model.OfficeStockMovement
import dev.gitlive.firebase.firestore.DocumentSnapshot

/**
 * Blank unit and kind fall back to "ud" and "material". A minQuantity of zero or less becomes
 * null.
 */
internal fun DocumentSnapshot.toOfficeStockItem(): OfficeStockItem {
    return OfficeStockItem(
        id = id,
        name = text("name"),
        unit = text("unit").ifBlank { "ud" },
        quantity = number("quantity"),
        onSiteQuantity = number("onSiteQuantity"),
        minQuantity = numberOrNull("minQuantity")?.takeIf { it > 0.0 },
        notes = text("notes"),
        kind = text("kind").ifBlank { "material" },
        assignedWorkerName = text("assignedWorkerName"),
        assignedCrewName = text("assignedCrewName")
    )
}

/**
 * A blank type is read as "in", and missing numbers become 0.
 */
internal fun DocumentSnapshot.toOfficeStockMovement(): OfficeStockMovement {
    return OfficeStockMovement(
        id = id,
        itemId = text("itemId"),
        type = text("type").ifBlank { "in" },
        quantity = number("quantity"),
        budgetTitle = text("budgetTitle"),
        clientName = text("clientName"),
        note = text("note"),
        createdAtMillis = longNumber("createdAtMillis")
    )
}

private fun DocumentSnapshot.text(field: String): String = get<String?>(field).orEmpty()

private fun DocumentSnapshot.number(field: String): Double = numberOrNull(field) ?: 0.0

// Numeric fields may be stored either as doubles or as integers.
private fun DocumentSnapshot.numberOrNull(field: String): Double? {
    // A failed decode as either type counts as absent, so a value of any other type yields null.
    return runCatching { get<Double?>(field) }.getOrNull()
        ?: runCatching { get<Long?>(field)?.toDouble() }.getOrNull()
}

private fun DocumentSnapshot.longNumber(field: String): Long {
    // Read as Long first so integer millis keep full precision. A stored double is truncated, and
    // a missing or unreadable value becomes 0.
    return runCatching { get<Long?>(field) }.getOrNull()
        ?: numberOrNull(field)?.toLong()
        ?: 0L
}
