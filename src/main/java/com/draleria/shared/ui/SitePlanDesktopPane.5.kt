package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.draleria.shared.model.SiteBound
import com.draleria.shared.model.SiteCircuit
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteCircuitPoint
import com.draleria.shared.model.SiteLabel
import com.draleria.shared.model.SiteLayer
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteTrade
import com.draleria.shared.model.SiteWall
import kotlin.math.abs

// --- Compose Desktop canvas (drawn pane) ---

private val BrandAmber = OfficeColors.Copper
private val BrandTeal = OfficeColors.Teal

private val GridMinor = Color(0xFFD8E4E5)
private val GridMajor = Color(0xFFB0C2C4)
private val WallColor = BrandSlate
private val ExistingColor = Color(0xFF6B7C82)
private val ProposedColor = BrandAmber

private fun drawRun(
    scope: DrawScope,
    scale: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    pts: List<SiteCircuitPoint>,
    color: Color,
    strokeW: Float,
) {
    val s = scale.value
    val px = panX.value
    val py = panY.value
    // Lists with fewer than two points give an empty range, so nothing is drawn.
    for (i in 0 until pts.size - 1) {
        // World to screen is always x * scale + pan, the same mapping used for every element
        // below.
        val sx = pts[i].x * s + px
        val sy = pts[i].y * s + py
        val ex = pts[i + 1].x * s + px
        val ey = pts[i + 1].y * s + py
        scope.drawLine(color, Offset(sx, sy), Offset(ex, ey), strokeW)
    }
}

internal fun drawPlanContent(
    visibleCircuits: List<SiteCircuit>,
    visibleSymbols: List<SiteSymbol>,
    gridMeters: MutableState<Float>,
    scale: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    walls: MutableState<List<SiteWall>>,
    textMeasurer: androidx.compose.ui.text.TextMeasurer,
    selectedWallId: MutableState<String?>,
    parcel: MutableState<List<SiteBound>>,
    selectedCircuitId: MutableState<String?>,
    circuitDraft: MutableState<List<SiteCircuitPoint>>,
    draftKind: MutableState<SiteCircuitKind>,
    chainStart: MutableState<Offset?>,
    selectedSymbolId: MutableState<String?>,
    labels: MutableState<List<SiteLabel>>,
    pendingLabel: MutableState<Offset?>,
    canvas: DrawScope,
) {
    val w = canvas.size.width
    val h = canvas.size.height

    val gridSpacingPx = gridMeters.value.toFloat() * scale.value.toFloat()
    // Below 4 px spacing the grid is skipped entirely rather than drawn as a dense smear.
    if (gridSpacingPx >= 4f) {
        // Kotlin's % keeps the sign of panX, so a negative pan starts the first line off-screen
        // left; the loop still reaches the visible ones. With panX = 130 and spacing 50, lines
        // fall at 30, 80, 130 and so on.
        var gx = (panX.value.toFloat() % gridSpacingPx)
        var ix = 0
        while (gx < w) {
            // Every second grid line is drawn as a major line
            val isMeter = abs((gx - panX.value.toFloat()) / gridSpacingPx).toInt() % 2 == 0
            // The index is counted from the pan origin, so the line through world zero is always
            // major. With gx = 30 and panX = 130 the index is 2, which gives a major line.
            val gridColor = if (isMeter) GridMajor else GridMinor
            canvas.drawLine(gridColor, Offset(gx, 0f), Offset(gx, h), 1f)
            gx += gridSpacingPx
            // Each axis is capped at about 400 lines, which bounds the loop on very wide canvases.
            ix++
            if (ix > 400) break
        }
        var gy = (panY.value.toFloat() % gridSpacingPx)
        var iy = 0
        while (gy < h) {
            val isMeter = abs((gy - panY.value.toFloat()) / gridSpacingPx).toInt() % 2 == 0
            val gridColor = if (isMeter) GridMajor else GridMinor
            canvas.drawLine(gridColor, Offset(0f, gy), Offset(w, gy), 1f)
            gy += gridSpacingPx
            iy++
            if (iy > 400) break
        }
    }

    // Draw walls; collect the ids of the opening symbols each wall already drew
    val openingSymbolIds = HashSet<String>()
    for (wall in walls.value) {
        // Walls must be drawn before the symbol loop, which relies on this set to skip openings a
        // wall already drew.
        openingSymbolIds.addAll(
            drawDesktopWall(
                canvas, wall, visibleSymbols,
                wall.id == selectedWallId.value,
                scale.value.toFloat(), panX.value.toFloat(), panY.value.toFloat(),
                textMeasurer,
            )
        )
    }

    // Draw parcel bounds
    for (pb in parcel.value) {
        canvas.drawLine(
            Color(0xFF2E6B45),
            Offset(pb.x1 * scale.value.toFloat() + panX.value.toFloat(), pb.y1 * scale.value.toFloat() + panY.value.toFloat()),
            Offset(pb.x2 * scale.value.toFloat() + panX.value.toFloat(), pb.y2 * scale.value.toFloat() + panY.value.toFloat()),
            strokeWidth = 2.5f,
        )
    }

    // Draw all visible committed circuit runs
    for (c in visibleCircuits) {
        val isSelected = c.id == selectedCircuitId.value
        // Selection overrides the kind color and thickens the stroke from 3 to 5 px.
        val color = if (isSelected) BrandTeal else desktopCircuitColor(c.kind)
        val sw = if (isSelected) 5f else 3f
        drawRun(canvas, scale, panX, panY, c.points, color, sw)
    }

    // Draw circuit draft
    if (circuitDraft.value.size >= 2) {
        drawRun(canvas, scale, panX, panY, circuitDraft.value, desktopCircuitColor(draftKind.value), 2.5f)
    }
    for (pt in circuitDraft.value) {
        canvas.drawCircle(
            color = desktopCircuitColor(draftKind.value),
            radius = 4f,
            center = Offset(
                pt.x * scale.value.toFloat() + panX.value.toFloat(),
                pt.y * scale.value.toFloat() + panY.value.toFloat(),
            ),
        )
    }

    // Draw chain start dot
    chainStart.value?.let { st ->
        val sx = st.x * scale.value.toFloat() + panX.value.toFloat()
        val sy = st.y * scale.value.toFloat() + panY.value.toFloat()
        canvas.drawCircle(color = BrandAmber, radius = 5f, center = Offset(sx, sy))
        // The translucent halo is drawn over the solid dot and extends 7 px beyond it.
        canvas.drawCircle(color = BrandAmber.copy(alpha = 0.25f), radius = 12f, center = Offset(sx, sy))
    }

    // Draw equipment symbols (openings = line, others = circle)
    for (sym in visibleSymbols) {
        // Skipping keeps a wall-mounted opening from being drawn twice.
        if (sym.id in openingSymbolIds) continue // already drawn by wall
        val sx = sym.x * scale.value.toFloat() + panX.value.toFloat()
        val sy = sym.y * scale.value.toFloat() + panY.value.toFloat()
        val isSelected = sym.id == selectedSymbolId.value
        val color = if (isSelected) BrandTeal
        else {
            if (sym.layer == SiteLayer.EXISTING) ExistingColor else ProposedColor
        }
        val r = when (sym.kind.trade) {
            // A solar symbol's radius is half its scaled width, clamped to 8..40 px. A 2 m panel
            // at 30 px/m gives 30 px, and at 50 px/m it is clamped to 40.
            SiteTrade.SOLAR -> (sym.widthMeters.toFloat() * scale.value.toFloat() * 0.5f).coerceIn(8f, 40f)
            else -> 8f
        }
        if (sym.kind.trade == SiteTrade.OPENING) {
            // Standalone opening (not on a wall) — draw as a short line
            canvas.drawLine(color, Offset(sx - r, sy), Offset(sx + r, sy), strokeWidth = 4f)
        } else {
            canvas.drawCircle(color = color, radius = r, center = Offset(sx, sy), style = Stroke(width = 2.5f))
            canvas.drawCircle(color = color.copy(alpha = 0.2f), radius = r, center = Offset(sx, sy))
        }
        // small code label
        val labelLayout = textMeasurer.measure(
            sym.kind.shortCode,
            TextStyle(color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold),
            constraints = Constraints(maxWidth = Int.MAX_VALUE),
        )
        // The code is shifted 14 px left and placed 2 px below the symbol's edge.
        canvas.drawText(labelLayout, topLeft = Offset(sx - 14f, sy + r + 2f))
    }

    // Draw placed labels
    for (lbl in labels.value) {
        val lx = lbl.x * scale.value.toFloat() + panX.value.toFloat()
        val ly = lbl.y * scale.value.toFloat() + panY.value.toFloat()
        val labelLayout = textMeasurer.measure(
            lbl.text,
            TextStyle(color = WallColor, fontSize = 12.sp),
            constraints = Constraints(maxWidth = Int.MAX_VALUE),
        )
        // The label anchor is the text's top-left corner, not its center.
        canvas.drawText(labelLayout, topLeft = Offset(lx, ly))
    }

    // Draw pending label placement indicator
    pendingLabel.value?.let { pl ->
        val px = pl.x * scale.value.toFloat() + panX.value.toFloat()
        val py = pl.y * scale.value.toFloat() + panY.value.toFloat()
        canvas.drawCircle(
            color = BrandAmber,
            radius = 6f,
            center = Offset(px, py),
            style = Stroke(
                width = 2f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)),
            ),
        )
    }
}
