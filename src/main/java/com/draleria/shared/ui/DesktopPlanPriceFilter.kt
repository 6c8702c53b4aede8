/*
 * Declares a filter with exactly two values, WITHOUT and WITH, as enum constants.
 */
package com.draleria.shared.ui

internal enum class DesktopPlanPriceFilter { WITHOUT, WITH }
