package com.draleria.shared.util

import java.text.Normalizer

private val combiningMarks = Regex("\\p{M}+")

/** Lower case without accents, so a search for "camara" finds "Cámara". */
fun normalizeForOfficeSearch(text: String): String =
    Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(combiningMarks, "")
