/*
 * Lists the stored status codes for visit appointments.
 */
package com.draleria.shared.model

/**
 * Estados de citas / reservas de visita.
 */
object VisitAppointmentStatus {
    const val SCHEDULED = "scheduled"
    const val OPENED = "opened"
    const val CANCELLED = "cancelled"
    const val DONE = "done"

    /**
     * Maps each known code to its Spanish label; any other string, blank included, is returned as
     * is.
     */
    fun label(status: String): String = when (status) {
        SCHEDULED -> "Programada"
        OPENED -> "En visita"
        DONE -> "Hecha"
        CANCELLED -> "Cancelada"
        else -> status
    }
}
