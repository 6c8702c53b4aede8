/*
 * Gathers the price concepts that site plans need and makes sure each one has a catalog entry.
 * Needs come from three sources: symbols on each budget's plan, plan material lines in budgets,
 * and existing plan catalog entries. They are merged by kind, price key and unit, keeping the
 * lowest trade order. Needs with no matching catalog item get zero-price stubs, and the catalog is
 * then re-read. Each need is resolved to an item, and the rows are sorted by trade order, category
 * and description.
 */
package com.draleria.shared.data

import com.draleria.shared.model.CatalogItem
import com.draleria.shared.model.SiteLayer
import com.draleria.shared.model.SitePlan
import com.draleria.shared.model.SiteTrade

/**
 * Catalog ids that start with this are treated as plan stubs, both when stubs are created and when
 * existing items are read back as needs.
 */
private const val PLAN_CAT_ID_PREFIX = "plan-cat-"
/**
 * Only budget material lines whose id starts with this are read as plan materials.
 */
private const val PLAN_MAT_ID_PREFIX = "plan-mat-"

/**
 * categoryOrder is copied from the need, not the item, so it follows the trade position rather
 * than the item's stored category.
 */
data class OfficePlanCatalogRow(
    val item: CatalogItem,
    val category: String,
    val categoryOrder: Int,
)

private data class OfficePlanCatalogNeed(
    val priceKey: String,
    val kind: String,
    val unit: String,
    val category: String,
    val categoryOrder: Int,
)

/** Concepto de precio ligado a un símbolo del plano (id estable). */
fun officePlanCatalogStubId(kind: String, priceKey: String, unit: String): String {
    /**
     * For example, "material", "Enchufe doble" and "ud" give "material|enchufe doble|ud", which
     * becomes "material-enchufe-doble-ud". Every non-alphanumeric character turns into a dash, so
     * different keys can collide.
     */
    val slug = "${kind}|$priceKey|$unit".lowercase()
        .map { ch -> if (ch.isLetterOrDigit()) ch else '-' }
        .joinToString("")
        .trim('-')
        .take(72)
    /**
     * If nothing alphanumeric is left, "item" is used, so every such key maps to the same id.
     */
    return "$PLAN_CAT_ID_PREFIX${slug.ifBlank { "item" }}"
}

/**
 * Conceptos del catálogo sincronizados desde planos (símbolos y materiales en presupuestos).
 * Crea fichas de catálogo si aún no existen.
 */
suspend fun loadOfficePlanCatalogRows(
    budgetRepository: OfficeBudgetRepository = OfficeBudgetRepository(),
    sitePlanRepository: OfficeSitePlanRepository = OfficeSitePlanRepository(),
    catalogRepository: OfficeCatalogRepository = OfficeCatalogRepository(),
): Result<List<OfficePlanCatalogRow>> = runCatching {
    // A failed budget read is treated as no budgets rather than as an error.
    val budgets = budgetRepository.getBudgetsOnce().getOrElse { emptyList() }
    val needs = LinkedHashMap<String, OfficePlanCatalogNeed>()

    for (budget in budgets) {
        if (budget.id.isBlank()) continue
        // Sin plano no se recogen tampoco los materiales del presupuesto
        val plan = sitePlanRepository.getPlan(budget.id).getOrNull() ?: continue
        collectNeedsFromPlan(plan).forEach { need -> putNeed(needs, need) }
        budget.materialLines
            .filter { it.id.startsWith(PLAN_MAT_ID_PREFIX) }
            .forEach { line ->
                val (name, unit) = parsePlanMaterialDescription(line.description)
                putNeed(
                    needs,
                    OfficePlanCatalogNeed(name, "material", unit.ifBlank { "ud" }, "Plano", 50),
                )
            }
    }

    // Existing plan stubs are added back as needs, so they keep appearing in the rows even when no
    // current plan references them.
    val catalog = catalogRepository.getCatalogItemsOnce().getOrElse { emptyList() }
    catalog
        .filter { it.id.startsWith(PLAN_CAT_ID_PREFIX) }
        .forEach { item ->
            putNeed(
                needs,
                OfficePlanCatalogNeed(
                    priceKey = item.description,
                    kind = item.kind,
                    unit = item.unit.ifBlank { "ud" },
                    category = item.category.ifBlank { "Plano" },
                    categoryOrder = tradeOrder(item.category),
                ),
            )
        }

    // No needs means no stubs are written and no catalog refresh is done.
    if (needs.isEmpty()) return@runCatching emptyList()

    // A stub is built only for a need that none of the findCatalogForNeed lookups resolve. Its two
    // numeric fields start at 0.0.
    val stubs = needs.values.mapNotNull { need ->
        if (findCatalogForNeed(catalog, need) != null) return@mapNotNull null
        CatalogItem(
            officePlanCatalogStubId(need.kind, need.priceKey, need.unit),
            need.kind,
            need.priceKey,
            0.0,
            0.0,
            unit = need.unit,
            category = need.category,
        )
    }
    val refreshed = if (stubs.isNotEmpty()) {
        catalogRepository.ensurePlanCatalogStubs(stubs)
        // If the re-read fails, the local list plus the new stubs is used so the stubs can still
        // be matched.
        catalogRepository.getCatalogItemsOnce().getOrElse { catalog + stubs }
    } else {
        catalog
    }

    // Two needs may resolve to the same catalog item, so distinctBy keeps the first row for each
    // item id before sorting.
    needs.values
        .mapNotNull { need ->
            val item = findCatalogForNeed(refreshed, need) ?: return@mapNotNull null
            OfficePlanCatalogRow(
                item = item,
                category = item.category.ifBlank { need.category },
                categoryOrder = need.categoryOrder,
            )
        }
        .distinctBy { it.item.id }
        .sortedWith(
            compareBy<OfficePlanCatalogRow> { it.categoryOrder }
                .thenBy { it.category.lowercase() }
                .thenBy { it.item.description.lowercase() },
        )
}

/**
 * Only symbols on the PROPOSED layer count. Each one adds a material need and a labor need,
 * "Colocación de <label>", both in unit "ud".
 */
private fun collectNeedsFromPlan(plan: SitePlan): List<OfficePlanCatalogNeed> {
    if (plan.isEmpty) return emptyList()
    return buildList {
        plan.symbols
            .filter { it.layer == SiteLayer.PROPOSED }
            .forEach { symbol ->
                val category = symbol.kind.trade.label
                val order = tradeOrder(category)
                val label = symbol.kind.label
                add(OfficePlanCatalogNeed(label, "material", "ud", category, order))
                add(
                    OfficePlanCatalogNeed(
                        priceKey = "Colocación de $label",
                        kind = "labor",
                        unit = "ud",
                        category = category,
                        categoryOrder = order,
                    ),
                )
            }
    }
}

/**
 * Returns the trade's position in SiteTrade.entries, matched case-insensitively, or 50 when no
 * trade matches.
 */
private fun tradeOrder(category: String): Int =
    SiteTrade.entries.indexOfFirst { it.label.equals(category, ignoreCase = true) }
        .takeIf { it >= 0 } ?: 50

private fun parsePlanMaterialDescription(raw: String): Pair<String, String> {
    val trimmed = raw.trim()
    val open = trimmed.lastIndexOf('(')
    val close = trimmed.lastIndexOf(')')
    // The '(' must sit after index 0 and before the last ')'. "Cable (m)" gives ("Cable", "m"),
    // while "(m)" falls through to ("(m)", "ud").
    if (open in 1 until close) {
        val unit = trimmed.substring(open + 1, close).trim()
        val name = trimmed.substring(0, open).trim().trimEnd('·', ' ', '-')
        if (name.isNotBlank()) return name to unit
    }
    return trimmed to "ud"
}

/**
 * Lookup runs in three steps: exact stub id, then same kind, description and a compatible unit (a
 * blank item unit counts), then description and unit with any kind.
 */
private fun findCatalogForNeed(catalog: List<CatalogItem>, need: OfficePlanCatalogNeed): CatalogItem? {
    val stubId = officePlanCatalogStubId(need.kind, need.priceKey, need.unit)
    catalog.firstOrNull { it.id == stubId }?.let { return it }
    val key = need.priceKey.trim()
    val unit = need.unit.trim()
    return catalog.firstOrNull { item ->
        item.kind == need.kind &&
            item.description.trim().equals(key, ignoreCase = true) &&
            (unit.isBlank() || item.unit.trim().equals(unit, ignoreCase = true) || item.unit.isBlank())
    } ?: catalog.firstOrNull { item ->
        item.description.trim().equals(key, ignoreCase = true) &&
            (unit.isBlank() || item.unit.trim().equals(unit, ignoreCase = true))
    }
}

private fun putNeed(map: MutableMap<String, OfficePlanCatalogNeed>, need: OfficePlanCatalogNeed) {
    // Blank price keys are dropped. On a duplicate key, the need with the lower categoryOrder
    // wins, and on a tie the first one stays.
    if (need.priceKey.isBlank()) return
    val key = "${need.kind}|${need.priceKey.lowercase()}|${need.unit.lowercase()}"
    val prev = map[key]
    if (prev == null || need.categoryOrder < prev.categoryOrder) {
        map[key] = need
    }
}
