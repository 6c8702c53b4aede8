package com.draleria.shared.model

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/** Trunk height for runs along the floor. */
private const val FLOOR_CABLE_M = 0.08f

/** Trunk height for runs along the ceiling. */
private const val CEILING_CABLE_M = 2.4f

/** A cable endpoint attaches to a symbol only when it lies within this distance of it. */
private const val CABLE_SYMBOL_REACH_M = 0.45

/** Default height of a junction box that has no mounting height of its own. */
private const val JUNCTION_HIGH_M = 2.2f

/**
 * Cable-run geometry for a placed circuit: one run per drawn segment, with the height of
 * each endpoint and the height of the trunk the cable rides along.
 *
 * Pipe traces run level at the pipe trunk height. Otherwise a segment rides the floor for
 * power circuits, floor-fed equipment and wall lights; it rides the ceiling when it reaches
 * a ceiling light, or links lights and mechanisms without touching a junction box; any other
 * segment rides at the lower of its endpoint heights, or on the floor when neither has one.
 */
fun SiteCircuit.cableRuns(symbols: List<SiteSymbol>): List<CableRun> {
    // With fewer than two points there are no segments, so runMeters reports 0 for such a circuit.
    if (points.size < 2) return emptyList()
    if (kind.isPipeTrace()) {
        val lift = kind.pipeTrunkMeters()
        // Both endpoints and the trunk share one height, so runMeters adds no vertical length to a
        // pipe trace.
        return points.zipWithNext { a, b -> CableRun(a.x, a.y, lift, b.x, b.y, lift, lift) }
    }
    val nearest = points.map { p -> electricalSymbolNear(p.x, p.y, symbols) }
    // A point with no symbol in reach becomes PASS, so the neighbour walks step over bare trunk
    // corners.
    val roles = nearest.map { s -> s?.kind?.let(::circuitRole) ?: CircuitPointRole.PASS }
    return points.zipWithNext().mapIndexed { i, (a, b) ->
        val fromRole = roles.neighborRole(nearest, i, -1)
        val toRole = roles.neighborRole(nearest, i + 1, 1)
        val fromCeiling = nearest.reaches(i, -1, ::isCeilingRun)
        val toCeiling = nearest.reaches(i + 1, 1, ::isCeilingRun)
        val crossesWallLight = nearest.reaches(i, -1) { k -> k == SiteSymbolKind.WALL_LIGHT } ||
            nearest.reaches(i + 1, 1) { k -> k == SiteSymbolKind.WALL_LIGHT }
        // A light linked to a mechanism or to another light on this segment.
        val linkedLight = fromRole == CircuitPointRole.CONTROL &&
            toRole == CircuitPointRole.LIGHT ||
            fromRole == CircuitPointRole.LIGHT &&
            toRole == CircuitPointRole.CONTROL ||
            fromRole == CircuitPointRole.LIGHT &&
            toRole == CircuitPointRole.LIGHT
        // This looks only at this segment's own endpoints, unlike the role walks.
        val touchesBox = nearest[i]?.kind == SiteSymbolKind.JUNCTION_BOX ||
            nearest[i + 1]?.kind == SiteSymbolKind.JUNCTION_BOX
        val ha = absoluteCableHeight(nearest[i])
        val hb = absoluteCableHeight(nearest[i + 1])
        // Power circuits and segments ending at floor-fed equipment always ride the floor.
        val forceRun = kind == SiteCircuitKind.POWER ||
            nearest[i]?.kind == SiteSymbolKind.PANEL ||
            nearest[i + 1]?.kind == SiteSymbolKind.PANEL ||
            nearest[i]?.kind == SiteSymbolKind.WASHING_MACHINE ||
            nearest[i + 1]?.kind == SiteSymbolKind.WASHING_MACHINE ||
            nearest[i]?.kind == SiteSymbolKind.DISHWASHER ||
            nearest[i + 1]?.kind == SiteSymbolKind.DISHWASHER ||
            nearest[i]?.kind == SiteSymbolKind.COOKTOP_POINT ||
            nearest[i + 1]?.kind == SiteSymbolKind.COOKTOP_POINT ||
            nearest[i]?.kind == SiteSymbolKind.SOCKET_FORCE ||
            nearest[i + 1]?.kind == SiteSymbolKind.SOCKET_FORCE ||
            nearest[i]?.kind == SiteSymbolKind.EV_CHARGER ||
            nearest[i + 1]?.kind == SiteSymbolKind.EV_CHARGER ||
            nearest[i]?.kind == SiteSymbolKind.WATER_HEATER_ELEC ||
            nearest[i + 1]?.kind == SiteSymbolKind.WATER_HEATER_ELEC ||
            nearest[i]?.kind == SiteSymbolKind.WATER_HEATER ||
            nearest[i + 1]?.kind == SiteSymbolKind.WATER_HEATER ||
            nearest[i]?.kind == SiteSymbolKind.PRESSURE_GROUP ||
            nearest[i + 1]?.kind == SiteSymbolKind.PRESSURE_GROUP
        // Order matters: a floor reason wins over a ceiling reason. A segment from a panel toward
        // a ceiling light therefore still rides the floor.
        val trunk = when {
            forceRun || crossesWallLight -> FLOOR_CABLE_M
            fromCeiling || toCeiling || (linkedLight && !touchesBox) -> CEILING_CABLE_M
            // For example, a 1.1 m switch and a 1.9 m wall light give a 1.1 m trunk.
            ha != null && hb != null -> min(ha, hb)
            else -> ha ?: hb ?: FLOOR_CABLE_M
        }
        // An endpoint on a mounted symbol sits at that symbol's height; others keep the trunk height.
        CableRun(
            a.x, a.y, ha ?: trunk,
            b.x, b.y, hb ?: trunk, trunk,
        )
    }
}

/**
 * Estimated wire length for a circuit's model: horizontal segment length plus the vertical
 * rise and descent the cable makes along it.
 */
fun SiteCircuit.runMeters(symbols: List<SiteSymbol>): Float {
    val runs = cableRuns(symbols)
    if (runs.isEmpty()) return 0f
    var total = 0f
    // For example, a switch at (0,0) and a ceiling light at (3,0) give 3 m level, a 1.3 m rise
    // from 1.1 to 2.4 and no drop, 4.3 m in all.
    for (r in runs) total += hypot((r.x2 - r.x1).toDouble(), (r.y2 - r.y1).toDouble()).toFloat()
    total += abs(runs.first().trunk - runs.first().h1)
    // Each run drops or climbs from its trunk to its end height.
    for (r in runs) total += abs(r.trunk - r.h2)
    // At a shared vertex the next run climbs from its start height back to its own trunk; a bare
    // corner starts at the earlier trunk, so a change of trunk height adds its own vertical piece.
    for ((a, b) in runs.zipWithNext()) total += abs(a.h2 - b.h1) + abs(b.trunk - b.h1)
    return total
}

/** Standard mounting height for a cabled symbol — a changeable default, not a coordinate. */
fun SiteSymbolKind.mountHeightMeters(): Float = when (this) {
    SiteSymbolKind.LIGHT, SiteSymbolKind.SPOT, SiteSymbolKind.CEILING_FAN,
    SiteSymbolKind.SMOKE_DETECTOR -> CEILING_CABLE_M

    SiteSymbolKind.EXTRACTOR -> 2.3f
    SiteSymbolKind.JUNCTION_BOX -> CEILING_CABLE_M
    SiteSymbolKind.EV_CHARGER -> 1.1f
    SiteSymbolKind.WALL_LIGHT, SiteSymbolKind.EMERGENCY_LIGHT -> 1.9f
    SiteSymbolKind.MOTION_SENSOR -> 2.2f
    SiteSymbolKind.PANEL -> 1.5f
    SiteSymbolKind.WATER_HEATER_ELEC, SiteSymbolKind.WATER_HEATER -> 1.5f
    SiteSymbolKind.PRESSURE_GROUP -> 0.25f
    SiteSymbolKind.COOKTOP_POINT -> 1.1f
    SiteSymbolKind.SWITCH, SiteSymbolKind.SWITCH_DOUBLE, SiteSymbolKind.SWITCH_CROSS,
    SiteSymbolKind.DIMMER, SiteSymbolKind.BELL, SiteSymbolKind.INTERCOM,
    SiteSymbolKind.MECHANISM_BOX -> 1.1f

    // A floor box sits nearly flush with the floor (~2 cm).
    SiteSymbolKind.FLOOR_BOX -> 0.02f

    // The indoor AC unit hangs on the wall just under the ceiling.
    SiteSymbolKind.AC_INDOOR -> 2.15f
    SiteSymbolKind.AC_OUTDOOR -> 2.07f
    else -> 0.3f
}

/** Effective placed height: the token's own override, else the kind's default. */
fun SiteSymbol.placedHeightMeters(): Float {
    if (kind == SiteSymbolKind.JUNCTION_BOX) {
        // An override of 0.05 m or less counts as unset. A box then falls back to 2.2 m, not its
        // 2.4 m kind default.
        return mountHeightMeters.takeIf { it > 0.05f } ?: JUNCTION_HIGH_M
    }
    return mountHeightMeters.takeIf { it > 0.05f } ?: kind.mountHeightMeters()
}

private fun isCeilingRun(kind: SiteSymbolKind) =
    kind == SiteSymbolKind.LIGHT || kind == SiteSymbolKind.SPOT ||
        kind == SiteSymbolKind.CEILING_FAN

private fun circuitRole(kind: SiteSymbolKind) = when (kind) {
    SiteSymbolKind.LIGHT, SiteSymbolKind.SPOT, SiteSymbolKind.CEILING_FAN,
    SiteSymbolKind.EXTRACTOR, SiteSymbolKind.WALL_LIGHT, SiteSymbolKind.EMERGENCY_LIGHT -> CircuitPointRole.LIGHT
    SiteSymbolKind.JUNCTION_BOX -> CircuitPointRole.PASS
    SiteSymbolKind.MOTION_SENSOR, SiteSymbolKind.SWITCH,
    SiteSymbolKind.SWITCH_DOUBLE, SiteSymbolKind.SWITCH_CROSS, SiteSymbolKind.DIMMER,
    SiteSymbolKind.BELL, SiteSymbolKind.MECHANISM_BOX -> CircuitPointRole.CONTROL
    else -> CircuitPointRole.DEVICE
}

/**
 * Only these kinds can hold a cable endpoint. Filtering before taking the minimum keeps a closer
 * non-electrical symbol from hiding an electrical one.
 */
private fun feedsFromCircuit(kind: SiteSymbolKind) =
    kind.trade == SiteTrade.ELECTRICAL ||
        kind == SiteSymbolKind.AC_INDOOR || kind == SiteSymbolKind.AC_OUTDOOR

/** The closest circuit-fed symbol to a drawn coordinate, if it lies within reach. */
private fun electricalSymbolNear(x: Float, y: Float, symbols: List<SiteSymbol>): SiteSymbol? =
    symbols
        .filter { feedsFromCircuit(it.kind) }
        .minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }
        ?.takeIf { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) <= CABLE_SYMBOL_REACH_M }

/** A real mounted height for an endpoint, or null to keep the trunk height. */
private fun absoluteCableHeight(symbol: SiteSymbol?): Float? = when {
    symbol == null -> null
    // A junction box sits at its own height if set, else at the default junction height.
    symbol.kind == SiteSymbolKind.JUNCTION_BOX ->
        symbol.mountHeightMeters.takeIf { it > 0.05f } ?: JUNCTION_HIGH_M
    circuitRole(symbol.kind) == CircuitPointRole.PASS -> null
    else -> symbol.placedHeightMeters()
}

/** The role nearest a segment end when walking outward past pass-through vertices. */
private fun List<CircuitPointRole>.neighborRole(
    nearest: List<SiteSymbol?>,
    start: Int,
    step: Int,
): CircuitPointRole {
    var i = start
    while (i in indices) {
        // A junction box stops the walk: nothing beyond it counts as a neighbour.
        if (nearest[i]?.kind == SiteSymbolKind.JUNCTION_BOX) return CircuitPointRole.PASS
        val role = this[i]
        if (role != CircuitPointRole.PASS) return role
        i += step
    }
    return CircuitPointRole.PASS
}

/**
 * Walks outward from a segment end past pass-through vertices — a chasing trunk corner with
 * no symbol under it — to judge what the run actually runs toward.
 */
private fun List<SiteSymbol?>.reaches(
    start: Int,
    step: Int,
    pred: (SiteSymbolKind) -> Boolean,
): Boolean {
    var i = start
    while (i in indices) {
        // A point with no symbol is a bare corner and is skipped.
        val kind = this[i]?.kind ?: run { i += step; continue }
        // A junction box stops the walk: whatever lies beyond it is not reached.
        if (kind == SiteSymbolKind.JUNCTION_BOX) return false
        if (pred(kind)) return true
        // Any other symbol that fails the predicate ends the walk, so reaching means the first
        // real symbol on that side matches.
        if (circuitRole(kind) != CircuitPointRole.PASS) return false
        i += step
    }
    return false
}
