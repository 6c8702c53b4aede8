package com.draleria.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.draleria.shared.model.DoorHinge
import com.draleria.shared.model.DoorSwing
import com.draleria.shared.model.SiteBound
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteCircuitPoint
import com.draleria.shared.model.SiteLabel
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteTrade
import com.draleria.shared.model.SiteWall
import com.draleria.shared.model.isSwingDoor
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

private val BrandTeal = OfficeColors.teal

private val WallColor = BrandSlate

/**
 * Thickness is in metres, and unknown roles get 0.15.
 */
private fun desktopWallThickness(role: String): Float = when (role) {
    "tabique" -> 0.07f
    "pladur" -> 0.08f
    "cerramiento" -> 0.30f
    else -> 0.15f
}

/** Carpinterías colocadas sobre o muy cerca de la pared, ordenadas a lo largo de ella. */
private fun wallOpeningCuts(wall: SiteWall, symbols: List<SiteSymbol>): List<DesktopOpeningCut> {
    val len = wall.lengthMeters()
    if (len < 0.2f) return emptyList()
    val cuts = mutableListOf<DesktopOpeningCut>()
    symbols.forEach { sym ->
        if (sym.kind.trade != SiteTrade.OPENING) return@forEach
        // An opening belongs to the wall it names. An unlinked one belongs to any wall within 0.45
        // m, so it can cut several walls.
        val belongs = sym.wallId == wall.id ||
            (sym.wallId.isBlank() && distToWall(wall, sym.x, sym.y) <= 0.45f)
        if (!belongs) return@forEach
        val dx = wall.x2 - wall.x1
        val dy = wall.y2 - wall.y1
        val lenSq = dx * dx + dy * dy
        if (lenSq <= 1e-6f) return@forEach
        // Projects the symbol onto the wall as a 0..1 fraction. Symbols beyond an end snap to that
        // end, and their cut is then trimmed to 0 or 1.
        val t = (((sym.x - wall.x1) * dx + (sym.y - wall.y1) * dy) / lenSq).coerceIn(0f, 1f)
        // Width is clamped to 0.20 m..wall length, then halved and made a fraction of the wall.
        // For example, a 0.90 m door at t = 0.5 on a 4 m wall gives half = 0.1125 and a cut of
        // 0.3875..0.6125.
        val half = sym.widthMeters.coerceIn(0.20f, len) / 2f / len
        cuts.add(DesktopOpeningCut((t - half).coerceAtLeast(0f), (t + half).coerceAtMost(1f), sym))
    }
    return cuts.sortedBy { it.t0 }
}

private fun DrawScope.drawDesktopWall(
    wall: SiteWall,
    symbols: List<SiteSymbol>,
    selected: Boolean,
    scale: Float,
    panX: Float,
    panY: Float,
    textMeasurer: TextMeasurer,
): Set<String> {
    val len = wall.lengthMeters()
    if (len < 0.02f) return emptySet()
    val color = if (selected) BrandTeal else WallColor
    // Curved walls are drawn as a plain straight chord with no openings, and they report no
    // opening ids.
    if (kotlin.math.abs(wall.bulgeM) > 0.01f) {
        drawLine(
            color = color,
            start = Offset(wall.x1 * scale + panX, wall.y1 * scale + panY),
            end = Offset(wall.x2 * scale + panX, wall.y2 * scale + panY),
            strokeWidth = if (selected) 4f else 2.5f,
        )
        return emptySet()
    }
    val ux = (wall.x2 - wall.x1) / len
    val uy = (wall.y2 - wall.y1) / len
    val nx = -uy
    val ny = ux
    val half = desktopWallThickness(wall.role) / 2f

    val cuts = wallOpeningCuts(wall, symbols)
    fun hollowPiece(t0: Float, t1: Float) {
        drawDesktopWallPiece(color, selected, wall, nx, half, ny, scale, panX, panY, t0, t1)
    }
    // Solid pieces are drawn between consecutive cuts. This relies on the cuts being sorted by t0.
    var cursor = 0f
    cuts.forEach { cut ->
        hollowPiece(cursor, cut.t0)
        cursor = cut.t1
    }
    hollowPiece(cursor, 1f)

    // The total length goes on the +normal side and the opening widths on the opposite side, so
    // the labels do not overlap.
    drawDesktopWallCota(wall, nx, ny, textMeasurer, scale, panX, panY, "${formatDesktopMeters(len)} m", 0.5f, half + 0.42f)
    // Partial dimensions either side of the opening appear only when the wall has exactly one
    // opening and that side is longer than 0.2 m.
    if (cuts.size == 1) {
        val cut = cuts.first()
        val leftLen = cut.t0 * len
        val rightLen = (1f - cut.t1) * len
        if (leftLen > 0.2f) {
            drawDesktopWallCota(wall, nx, ny, textMeasurer, scale, panX, panY, formatDesktopMeters(leftLen), cut.t0 / 2f, half + 0.42f)
        }
        if (rightLen > 0.2f) {
            drawDesktopWallCota(wall, nx, ny, textMeasurer, scale, panX, panY, formatDesktopMeters(rightLen), (cut.t1 + 1f) / 2f, half + 0.42f)
        }
    }

    // Aberturas: marco + hoja según el tipo, con su medida al pie.
    cuts.forEach { cut ->
        val mid = (cut.t0 + cut.t1) / 2f
        drawDesktopWallCota(
            wall, nx, ny, textMeasurer, scale, panX, panY,
            formatDesktopMeters((cut.t1 - cut.t0) * len), mid, -(half + 0.28f),
        )
        if (isSwingDoor(cut.symbol.kind)) {
            // Puerta abatible: arco de 90° desde la bisagra.
            val hingeAtStart = cut.symbol.doorHinge != DoorHinge.RIGHT
            val tHinge = if (hingeAtStart) cut.t0 else cut.t1
            val into = if (hingeAtStart) 1f else -1f
            val swing = if (cut.symbol.doorSwing == DoorSwing.OUTWARD) -1f else 1f
            val radius = (cut.t1 - cut.t0) * len
            val hx = wall.x1 + (wall.x2 - wall.x1) * tHinge
            val hy = wall.y1 + (wall.y2 - wall.y1) * tHinge
            val steps = 10
            // The path starts at the hinge, so the first segment draws the leaf out to the arc.
            // Ten chords then trace the quarter circle up to the point perpendicular to the wall.
            var prev = Offset(hx * scale + panX, hy * scale + panY)
            for (i in 1..steps) {
                val angle = kotlin.math.PI / 2.0 * i / steps
                val along = cos(angle).toFloat() * into
                val out = sin(angle).toFloat() * swing
                val next = Offset(
                    (hx + ux * radius * along + nx * radius * out) * scale + panX,
                    (hy + uy * radius * along + ny * radius * out) * scale + panY,
                )
                drawLine(color, start = prev, end = next, strokeWidth = 1.4f)
                prev = next
            }
        } else {
            drawLine(
                color = color,
                start = drawDesktopWallWorld(wall, nx, half, ny, scale, panX, panY, cut.t0, 0f),
                end = drawDesktopWallWorld(wall, nx, half, ny, scale, panX, panY, cut.t1, 0f),
                strokeWidth = 1.5f,
            )
        }
    }
    // Returns the ids of the openings drawn on this wall.
    return cuts.map { it.symbol.id }.toSet()
}

/**
 * This `when` is exhaustive, so a new circuit kind needs an entry here and in desktopCircuitColor.
 */
private fun SiteCircuitKind.desktopTrade(): SiteTrade = when (this) {
    SiteCircuitKind.LIGHTING, SiteCircuitKind.POWER, SiteCircuitKind.SIGNAL -> SiteTrade.ELECTRICAL
    SiteCircuitKind.REFRIGERANT, SiteCircuitKind.GAS_TAP, SiteCircuitKind.GAS, SiteCircuitKind.CONDENSATE -> SiteTrade.HVAC
    SiteCircuitKind.WATER_COLD, SiteCircuitKind.WATER_HOT, SiteCircuitKind.WATER_WASTE -> SiteTrade.PLUMBING
    SiteCircuitKind.IRRIGATION -> SiteTrade.GARDEN
}

private fun desktopCircuitColor(kind: SiteCircuitKind): Color = when (kind) {
    SiteCircuitKind.LIGHTING -> Color(0xFFE09B3D)
    SiteCircuitKind.POWER -> Color(0xFF0F6B6D)
    SiteCircuitKind.SIGNAL -> Color(0xFF6B4C9A)
    SiteCircuitKind.REFRIGERANT -> Color(0xFFB87333)
    SiteCircuitKind.GAS_TAP -> Color(0xFFD4A017)
    SiteCircuitKind.GAS -> Color(0xFFC47B12)
    SiteCircuitKind.CONDENSATE -> Color(0xFF7A8B99)
    SiteCircuitKind.WATER_COLD -> Color(0xFF2F6F8F)
    SiteCircuitKind.WATER_HOT -> Color(0xFFC45A3B)
    SiteCircuitKind.WATER_WASTE -> Color(0xFF6E6256)
    SiteCircuitKind.IRRIGATION -> Color(0xFF3D8B6E)
}

private fun distToPolyline(points: List<SiteCircuitPoint>, x: Float, y: Float): Float {
    // A circuit with fewer than two points can never be the nearest.
    if (points.size < 2) return Float.MAX_VALUE
    var best = Float.MAX_VALUE
    points.zipWithNext().forEach { (p, q) ->
        val dx = q.x - p.x; val dy = q.y - p.y
        val lenSq = dx * dx + dy * dy
        // A zero-length segment measures to its first point.
        val t = if (lenSq <= 1e-6f) 0f else (((x - p.x) * dx + (y - p.y) * dy) / lenSq).coerceIn(0f, 1f)
        val px = p.x + t * dx; val py = p.y + t * dy
        best = min(best, hypot(x - px, y - py))
    }
    return best
}

// Las medidas del plano de obra se ponen con coma.
private fun formatDesktopMeters(meters: Float): String {
    // Rounds to whole millimetres and uses a comma. Two decimals are always shown, and a third
    // appears only if it is non-zero: 2.5 gives "2,50", 1.234 gives "1,234", -0.05 gives "-0,05".
    val mm = kotlin.math.round(meters * 1000f).toInt()
    val abs = kotlin.math.abs(mm)
    val whole = abs / 1000
    val frac = abs % 1000
    val cents = (frac / 10).toString().padStart(2, '0')
    val milli = frac % 10
    val formatted = if (milli == 0) "$whole,$cents" else "$whole,$cents$milli"
    return if (mm < 0) "-$formatted" else formatted
}

private fun worldBounds(
    walls: List<SiteWall>,
    symbols: List<SiteSymbol>,
    labels: List<SiteLabel>,
    parcel: List<SiteBound> = emptyList(),
): WorldBounds? {
    var minX = Float.POSITIVE_INFINITY
    var minY = Float.POSITIVE_INFINITY
    var maxX = Float.NEGATIVE_INFINITY
    var maxY = Float.NEGATIVE_INFINITY
    fun include(x: Float, y: Float) {
        if (x < minX) minX = x
        if (x > maxX) maxX = x
        if (y < minY) minY = y
        if (y > maxY) maxY = y
    }
    walls.forEach { include(it.x1, it.y1); include(it.x2, it.y2) }
    parcel.forEach { include(it.x1, it.y1); include(it.x2, it.y2) }
    symbols.forEach { include(it.x, it.y) }
    labels.forEach { include(it.x, it.y) }
    // Returns null when there is nothing to include. Checking X alone is enough because every
    // point updates X and Y together.
    return if (minX.isFinite() && maxX.isFinite()) WorldBounds(minX, minY, maxX, maxY) else null
}

private fun distToWall(wall: SiteWall, x: Float, y: Float): Float {
    val dx = wall.x2 - wall.x1
    val dy = wall.y2 - wall.y1
    val lenSq = dx * dx + dy * dy
    if (lenSq < 1e-8f) return hypot(x - wall.x1, y - wall.y1)
    val t = (((x - wall.x1) * dx + (y - wall.y1) * dy) / lenSq).coerceIn(0f, 1f)
    val px = wall.x1 + t * dx
    val py = wall.y1 + t * dy
    return hypot(x - px, y - py)
}

private fun nearestWall(walls: List<SiteWall>, x: Float, y: Float): Triple<SiteWall, Float, Offset>? {
    var best: Triple<SiteWall, Float, Offset>? = null
    walls.forEach { wall ->
        val dx = wall.x2 - wall.x1
        val dy = wall.y2 - wall.y1
        val lenSq = dx * dx + dy * dy
        val t = if (lenSq < 1e-8f) 0f else (((x - wall.x1) * dx + (y - wall.y1) * dy) / lenSq).coerceIn(0f, 1f)
        val px = wall.x1 + t * dx
        val py = wall.y1 + t * dy
        val d = hypot(x - px, y - py)
        // On equal distances the first wall in the list wins. Returns null for an empty list.
        if (best == null || d < best!!.second) {
            best = Triple(wall, d, Offset(px, py))
        }
    }
    return best
}
