package com.draleria.shared.model

data class CatalogItem(
    val id: String = "",
    /** [KIND_LABOR], [KIND_MATERIAL] o [KIND_PACK]. Documentos sin este campo se leen como [KIND_LABOR]. */
    val kind: String = KIND_LABOR,
    val description: String = "",
    /** Horas por unidad. */
    val defaultHours: Double = 0.0,
    /** Precio de venta unitario. */
    val defaultPrice: Double = 0.0,
    val purchasePrice: Double = 0.0,
    val unit: String = "",
    val notes: String = "",
    val category: String = "",
    /** Precios por niveles (packs). */
    val priceBasic: Double = 0.0,
    val priceMid: Double = 0.0,
    val priceHigh: Double = 0.0,
    val createdAtMillis: Long = 0L,
    val priceUpdatedAtMillis: Long = 0L,
    /** Cantidad que se propone al añadir el ítem a un presupuesto (null: 1). */
    val defaultQuantityOverride: Double? = null,
) {
    /**
     * Exact match: a non-normalized kind such as "Labor" makes all three flags false.
     */
    val isLabor: Boolean get() = kind == KIND_LABOR
    val isMaterial: Boolean get() = kind == KIND_MATERIAL
    val isPack: Boolean get() = kind == KIND_PACK

    /** True si tiene al menos un precio usable para presupuestos (no vale ceros solo). */
    fun hasAssignedPrice(): Boolean =
        if (isPack) {
            // Packs ignore defaultPrice; any single tier above zero is enough.
            priceBasic > 0.0 || priceMid > 0.0 || priceHigh > 0.0
        } else {
            defaultPrice > 0.0
        }

    /**
     * Referencia de frescura: fecha de actualización de precio, o alta del artículo como aproximación.
     */
    fun effectivePriceUpdatedAtMillis(): Long =
        when {
            // Zero means unset; if both are unset, 0 signals an unknown age.
            priceUpdatedAtMillis > 0L -> priceUpdatedAtMillis
            createdAtMillis > 0L -> createdAtMillis
            else -> 0L
        }

    fun priceForTier(tier: CatalogPackTier): Double = when (tier) {
        CatalogPackTier.BASIC -> priceBasic
        CatalogPackTier.MID -> priceMid
        CatalogPackTier.HIGH -> priceHigh
    }

    /**
     * Keeps the BASIC, MID, HIGH declaration order and is empty when no tier is priced.
     */
    fun availablePackTiers(): List<CatalogPackTier> =
        CatalogPackTier.entries.filter { priceForTier(it) > 0.0 }

    /** Línea de mano de obra sin horas definidas (precio fijo por unidad). */
    val isUnitPricedLabor: Boolean
        get() = isLabor && unit.isNotBlank() && defaultHours <= 0.0

    /** Horas equivalentes al importar a una partida; null si no aplica (precio por unidad). */
    fun effectiveLaborHours(hourlyRate: Double): Double? {
        if (isUnitPricedLabor) return null
        if (defaultHours > 0.0) return defaultHours
        // Hours are derived only without a unit; the rate check avoids dividing by zero. Example:
        // price 90 at rate 30 gives 3 hours.
        if (unit.isBlank() && defaultPrice > 0.0 && hourlyRate > 0.0) {
            return defaultPrice / hourlyRate
        }
        return null
    }

    companion object {
        const val KIND_LABOR = "labor"
        const val KIND_MATERIAL = "material"
        const val KIND_PACK = "pack"
        const val FILTER_PLANOS = "planos"
        /** Umbral de precio desactualizado (~6 meses). */
        const val PRICE_STALE_AFTER_MS = 180L * 24L * 60L * 60L * 1000L

        /**
         * Trims and lowercases first, so " Pack " gives "pack"; null, blank or unknown values fall
         * back to labor.
         */
        fun normalizeKind(raw: String?): String = when (raw?.trim()?.lowercase()) {
            KIND_MATERIAL -> KIND_MATERIAL
            KIND_PACK -> KIND_PACK
            else -> KIND_LABOR
        }
    }
}
