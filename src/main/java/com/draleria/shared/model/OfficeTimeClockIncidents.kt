package com.draleria.shared.model

/** Umbrales para incidencias en fichajes. */
object OfficeTimeClockIncidents {
    /** Turno abierto demasiado tiempo: 12 h. */
    const val OPEN_TOO_LONG_MS: Long = 12L * 60L * 60L * 1000L

    /** Turno cerrado demasiado largo: 14 h. */
    const val CLOSED_TOO_LONG_MS: Long = 14L * 60L * 60L * 1000L
}
