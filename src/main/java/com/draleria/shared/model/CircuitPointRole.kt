package com.draleria.shared.model

/**
 * Rol de un punto dentro de un circuito.
 */
internal enum class CircuitPointRole {
    /** Interruptores, pulsadores y similares. */
    CONTROL,
    /** Puntos de luz. */
    LIGHT,
    /** Tomas / receptáculos. */
    DEVICE,
    /** Paso sin iluminación ni toma. */
    PASS,
    ;
}
