/*
 * Pairs a status badge's label with its color; equal pairs compare equal.
 */
package com.draleria.shared.ui

import androidx.compose.ui.graphics.Color

data class OfficeStatusBadgeStyle(
    val label: String,
    val color: Color,
)
