package com.draleria.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.draleria.shared.model.SiteWall
import kotlin.jvm.internal.Ref

// Draws wall pieces and their dimension labels, and keeps track of the plan's bounds.

private val CotaInk = Color(0xFF1A4A56)

/** Punto en pantalla de la pared en [t], desplazado nx,ny × half × side. */
private fun wallPoint(
    w: SiteWall, nx: Float, ny: Float, half: Float,
    scale: Float, panX: Float, panY: Float, t: Float, side: Float,
): Offset {
    // The offset is added in world units before scale and pan. Example: wall (0,0)→(4,0), normal
    // (0,1), half 0.1, t 0.5, side 1 gives (2, 0.1).
    val wx = w.x1 + (w.x2 - w.x1) * t + nx * half * side
    val wy = w.y1 + (w.y2 - w.y1) * t + ny * half * side
    return Offset(wx * scale + panX, wy * scale + panY)
}

/** Rellena+perfila el polígono de grueso del tramo [t0,t1] de una pared. */
private fun DrawScope.drawWallPiece(
    color: Color, selected: Boolean, w: SiteWall, nx: Float, ny: Float, half: Float,
    scale: Float, panX: Float, panY: Float, t0: Float, t1: Float,
) {
    // t is a fraction along the wall, so pieces under 0.4% of its length are skipped rather than
    // drawn as a sliver.
    if (t1 - t0 < 0.004f) return
    val path = Path()
    // The corners go a, b, c, d around the quad so the closed path does not cross itself.
    val a = wallPoint(w, nx, ny, half, scale, panX, panY, t0, -1f)
    val b = wallPoint(w, nx, ny, half, scale, panX, panY, t0, 1f)
    val c = wallPoint(w, nx, ny, half, scale, panX, panY, t1, 1f)
    val d = wallPoint(w, nx, ny, half, scale, panX, panY, t1, -1f)
    path.moveTo(a.x, a.y); path.lineTo(b.x, b.y); path.lineTo(c.x, c.y); path.lineTo(d.x, d.y); path.close()
    // The translucent fill goes first so the outline stays on top of it.
    drawPath(path, color.copy(alpha = 0.28f))
    drawPath(path, color, style = Stroke(width = if (selected) 2.4f else 1.6f))
}

/** Rótulo de cota de una pared en el punto [t] del tabique, desplazado [out] según la normal. */
private fun DrawScope.drawWallCota(
    w: SiteWall, nx: Float, ny: Float, t: Float, out: Float,
    scale: Float, panX: Float, panY: Float, text: String, measurer: TextMeasurer,
) {
    // Here out is in world units and is not scaled separately.
    val wx = w.x1 + (w.x2 - w.x1) * t + nx * out
    val wy = w.y1 + (w.y2 - w.y1) * t + ny * out
    val layout = measurer.measure(
        text = text, style = TextStyle(color = CotaInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        constraints = Constraints(),
    )
    // Subtracting half the measured size centres the label on the point.
    drawText(
        layout,
        topLeft = Offset(
            wx * scale + panX - layout.size.width / 2f,
            wy * scale + panY - layout.size.height / 2f,
        ),
    )
}

/** Amplía los límites del plano para que incluyan el punto (x, y). */
private fun includeInWorldBounds(
    minX: Ref.FloatRef,
    minY: Ref.FloatRef,
    maxX: Ref.FloatRef,
    maxY: Ref.FloatRef,
    x: Float,
    y: Float,
) {
    // Bounds only ever grow, and each edge is checked on its own.
    if (x < minX.element) minX.element = x
    if (x > maxX.element) maxX.element = x
    if (y < minY.element) minY.element = y
    if (y > maxY.element) maxY.element = y
}
