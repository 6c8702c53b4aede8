package com.draleria.shared.ui

/** Referència a `formatEditorMoney` usada a `OfficePartidaBlock`. */
internal val OfficePartidaMoneyFormatterB = ::formatEditorMoney
