package com.draleria.shared.model

data class SitePlan(
    val version: Int = 2,
    val gridMeters: Float = 0.5f,
    val walls: List<SiteWall> = emptyList(),
    val bounds: List<SiteBound> = emptyList(),
    val labels: List<SiteLabel> = emptyList(),
    val symbols: List<SiteSymbol> = emptyList(),
    val circuits: List<SiteCircuit> = emptyList()
) {
    /**
     * Only drawn content counts; version and gridMeters are ignored, so a custom grid alone stays
     * empty.
     */
    val isEmpty: Boolean
        get() = walls.isEmpty() && bounds.isEmpty() && labels.isEmpty() && symbols.isEmpty() && circuits.isEmpty()

    /**
     * Returns 0.0 when there are no walls.
     */
    fun totalWallMeters(): Double = walls.sumOf { it.lengthMeters() }
}
