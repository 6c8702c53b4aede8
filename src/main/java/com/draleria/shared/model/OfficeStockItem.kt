/*
 * Derives from the item's fields whether it is a tool, whether its stock is low, and who holds it.
 */
package com.draleria.shared.model

/** Artículo de stock de la oficina (material o herramienta). */
data class OfficeStockItem(
    val id: String = "",
    val name: String = "",
    val unit: String = "ud",
    val quantity: Double = 0.0,
    val onSiteQuantity: Double = 0.0,
    val minQuantity: Double? = null,
    val notes: String = "",
    /** `material` o `tool` (herramienta). */
    val kind: String = "material",
    val assignedWorkerName: String = "",
    val assignedCrewName: String = ""
) {
    val isTool: Boolean get() = kind.equals("tool", ignoreCase = true)

    /**
     * Tools are never low, and a null or non-positive minimum turns the check off; with a minimum
     * of 5.0, a quantity of 5.0 already counts as low.
     */
    val isLow: Boolean
        get() = minQuantity?.let { min -> !isTool && min > 0.0 && quantity <= min } ?: false

    val holderLabel: String?
        get() {
            val person = assignedWorkerName.trim()
            val crew = assignedCrewName.trim()
            // Names are trimmed first; both present gives "person · crew", and null means both are
            // blank.
            return when {
                person.isNotBlank() && crew.isNotBlank() -> "$person · $crew"
                person.isNotBlank() -> person
                crew.isNotBlank() -> crew
                else -> null
            }
        }
}
