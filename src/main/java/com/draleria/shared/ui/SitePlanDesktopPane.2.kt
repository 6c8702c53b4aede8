package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.draleria.shared.model.SiteBound
import com.draleria.shared.model.SiteLabel
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteWall
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.round

private fun getPendingLabel(pendingLabel: MutableState<Offset?>): Offset? = pendingLabel.value

private fun setPendingLabel(pendingLabel: MutableState<Offset?>, value: Offset?) {
    pendingLabel.value = value
}

private fun getLabelText(labelText: MutableState<String>): String = labelText.value

private fun setLabelText(labelText: MutableState<String>, value: String) {
    labelText.value = value
}

private fun getWallLengthDraft(wallLengthDraft: MutableState<String>): String = wallLengthDraft.value

private fun setWallLengthDraft(wallLengthDraft: MutableState<String>, value: String) {
    wallLengthDraft.value = value
}

private fun markDirty(dirty: MutableState<Boolean>, message: MutableState<String?>) {
    dirty.value = true
    message.value = null
}

// Converts a screen position into plan coordinates for the given pan and scale.
private fun worldOf(screen: Offset, px: Float, py: Float, sc: Float): Offset =
    Offset((screen.x - px) / sc, (screen.y - py) / sc)

private fun snapWorld(
    gridMeters: MutableState<Float>,
    raw: Offset,
    orthoFrom: Offset? = null,
    grid: Float = gridMeters.value,
): Offset {
    var x = round(raw.x / grid) * grid
    var y = round(raw.y / grid) * grid
    if (orthoFrom != null) {
        val dx = abs(x - orthoFrom.x)
        val dy = abs(y - orthoFrom.y)
        if (dx >= dy) y = orthoFrom.y else x = orthoFrom.x
    }
    return Offset(x, y)
}

/** Paredes: recta H/V, medida a 1 mm y acople magnético sin grid obligatoria. */
private fun wallPoint(
    raw: Offset,
    from: Offset?,
    existing: List<SiteWall>,
    sc: Float,
): Offset {
    var x = raw.x
    var y = raw.y
    if (from != null) {
        // This forces the segment to be horizontal or vertical. A tie keeps it horizontal.
        if (abs(x - from.x) >= abs(y - from.y)) y = from.y else x = from.x
        val dx = x - from.x
        val dy = y - from.y
        val len = hypot(dx, dy)
        // A zero-length segment has no direction to scale along.
        if (len > 0.0001f) {
            // The length is rounded to three decimals and the direction is kept, so 2.34567
            // becomes 2.346.
            val roundedLen = round(len * 1000f) / 1000f
            x = from.x + dx / len * roundedLen
            y = from.y + dy / len * roundedLen
        }
    }
    // The snap radius is 16 screen pixels converted to plan units, but never below 0.12. For
    // example, at scale 36 it is 0.444; at scale 200 it would be 0.08, so 0.12 is used. An
    // endpoint within this radius replaces the ortho and rounded point.
    val magnet = (16f / sc).coerceAtLeast(0.12f)
    val near = existing.asSequence()
        .flatMap { sequenceOf(Offset(it.x1, it.y1), Offset(it.x2, it.y2)) }
        .minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }
    if (near != null && hypot((near.x - x).toDouble(), (near.y - y).toDouble()) <= magnet) return near
    return Offset(x, y)
}

private fun applySelectedWallLength(
    writable: Boolean,
    walls: MutableState<List<SiteWall>>,
    selectedWallId: MutableState<String?>,
    wallLengthDraft: MutableState<String>,
    message: MutableState<String?>,
    dirty: MutableState<Boolean>,
) {
    if (!writable) return
    val selectedWall = walls.value.firstOrNull { it.id == selectedWallId.value } ?: return
    // A decimal comma is accepted as well as a point.
    val meters = getWallLengthDraft(wallLengthDraft).replace(',', '.').trim().toFloatOrNull()
    if (meters == null || meters < 0.001f) {
        message.value = "Indica una longitud de al menos 1 mm."
        return
    }
    val sourceX = selectedWall.x2 - selectedWall.x1
    val sourceY = selectedWall.y2 - selectedWall.y1
    val length = hypot(sourceX, sourceY)
    if (length < 0.0001f) return
    // The start point stays fixed and only the end moves along the original direction.
    walls.value = walls.value.map { wall ->
        if (wall.id != selectedWall.id) wall
        else wall.copy(
            x2 = selectedWall.x1 + sourceX / length * meters,
            y2 = selectedWall.y1 + sourceY / length * meters,
        )
    }
    markDirty(dirty, message)
}

private fun fitToView(
    walls: MutableState<List<SiteWall>>,
    symbols: MutableState<List<SiteSymbol>>,
    labels: MutableState<List<SiteLabel>>,
    parcel: MutableState<List<SiteBound>>,
    scale: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    viewW: Float,
    viewH: Float,
) {
    // A view smaller than 8 pixels is treated as not yet sized.
    if (viewW < 8f || viewH < 8f) return
    val bounds = worldBounds(walls.value, symbols.value, labels.value, parcel.value) ?: run {
        scale.value = 36f
        panX.value = 80f
        panY.value = 80f
        return
    }
    val padding = 0.6f
    val w = (bounds.width + padding * 2f).coerceAtLeast(1f)
    val h = (bounds.height + padding * 2f).coerceAtLeast(1f)
    // This uses 88% of the view and clamps the scale to 12–120. For an 800×600 view and 10×5
    // bounds (11.2×6.2 with padding), 704/11.2≈62.9 and 528/6.2≈85.2, so 62.9 is used.
    val next = min(viewW * 0.88f / w, viewH * 0.88f / h).coerceIn(12f, 120f)
    scale.value = next
    // This puts the bounds centre at the view centre.
    panX.value = viewW / 2f - bounds.centerX * next
    panY.value = viewH / 2f - bounds.centerY * next
}
