package com.draleria.shared.ui

import com.draleria.shared.model.SiteSymbol

/**
 * Opening cut spanning t0 to t1, drawn with the given symbol.
 */
private data class DesktopOpeningCut(
    val t0: Float,
    val t1: Float,
    val symbol: SiteSymbol,
)
