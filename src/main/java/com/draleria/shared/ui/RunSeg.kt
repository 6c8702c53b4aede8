package com.draleria.shared.ui

import androidx.compose.ui.graphics.Color

/**
 * Data class equality is order-sensitive: swapping a and b yields an unequal value.
 */
private data class RunSeg(val a: V3, val b: V3, val color: Color)
