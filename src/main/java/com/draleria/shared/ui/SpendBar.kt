/*
 * Immutable value holding a key, two texts, an amount and a selectable flag, compared by value.
 */
package com.draleria.shared.ui

internal data class SpendBar(
    val key: String,
    val label: String,
    val detail: String,
    val amount: Double,
    val selectable: Boolean,
)
