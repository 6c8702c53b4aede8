package com.draleria.shared.model

/**
 * Elemento del plano. Posición en metros en espacio de mundo del plano y rotación en grados.
 * [wallId] indica el tramo de pared al que está anclado, si lo está.
 */
data class SiteSymbol(
    val id: String = "",
    val kind: SiteSymbolKind = SiteSymbolKind.SOCKET,
    val layer: SiteLayer = SiteLayer.PROPOSED,
    val x: Float = 0f,
    val y: Float = 0f,
    val rotationDeg: Float = 0f,
    /** Anchura en metros. */
    val widthMeters: Float = 0.8f,
    /** Profundidad visual en metros. */
    val depthMeters: Float = 0f,
    /** Muro al que está anclado; vacío si no lo está. */
    val wallId: String = "",
    /** Lado de la bisagra de la puerta. */
    val doorHinge: DoorHinge = DoorHinge.LEFT,
    /** Sentido de apertura de la puerta. */
    val doorSwing: DoorSwing = DoorSwing.INWARD,
    val note: String = "",
    /** Altura de montaje en metros sobre el suelo. */
    val mountHeightMeters: Float = 0f,
) {
    /** Profundidad efectiva: el valor propio, o el por defecto del [kind] si es menor de 0.15 m. */
    fun resolvedDepthMeters(): Float =
        if (depthMeters >= 0.15f) depthMeters else kind.defaultDepthMeters
}
