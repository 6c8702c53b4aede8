package com.draleria.shared.ui

/**
 * Price filter with exactly two states, WITHOUT and WITH.
 */
private enum class DesktopPlanPriceFilter { WITHOUT, WITH }
