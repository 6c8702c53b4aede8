package com.draleria.shared.ui

private data class WorldBounds(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    /**
     * Min and max are not checked for order. For example, minX 2 and maxX 10 give width 8 and
     * centerX 6.
     */
    val width get() = maxX - minX
    val height get() = maxY - minY
    val centerX get() = (minX + maxX) / 2f
    val centerY get() = (minY + maxY) / 2f
}
