package com.draleria.shared.ui

/** Reference to `formatEditorMoney` used in `OfficePartidaBlock`. */
internal val OfficePartidaMoneyFormatterA = ::formatEditorMoney
