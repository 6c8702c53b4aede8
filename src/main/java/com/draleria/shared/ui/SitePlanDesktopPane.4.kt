package com.draleria.shared.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize
import com.draleria.shared.model.SiteCircuit
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteCircuitPoint
import com.draleria.shared.model.SiteLayer
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteSymbolKind
import com.draleria.shared.model.SiteTrade
import com.draleria.shared.model.SiteWall

@Composable
private fun WallDimensionText(label: String, storage: String) {
    Text("$label · ${formatDesktopMeters(desktopWallThickness(storage))} m")
}

private fun onWallLengthChange(wallLengthDraft: MutableState<String>, it: String) {
    setWallLengthDraft(wallLengthDraft, it)
}

private fun toggleViewTrade(trade: SiteTrade, viewTrades: MutableState<Set<SiteTrade>>) {
    val current = getViewTrades(viewTrades)
    setViewTrades(viewTrades, if (current.contains(trade)) current - trade else current + trade)
}

@Composable
private fun ViewTradeLabel(trade: SiteTrade) {
    Text(trade.shortLabel)
}

private fun selectPlaceTrade(trade: SiteTrade, placeTrade: MutableState<SiteTrade>, placeKind: MutableState<SiteSymbolKind>) {
    setPlaceTrade(placeTrade, trade)
    // Switching trade selects that trade's first symbol kind; a trade with no kinds leaves the
    // previous kind in place.
    SiteSymbolKind.forTrade(trade).firstOrNull()?.let { setPlaceKind(placeKind, it) }
}

@Composable
private fun PlaceTradeLabel(trade: SiteTrade) {
    Text(trade.shortLabel)
}

private fun selectPlaceKind(kind: SiteSymbolKind, placeKind: MutableState<SiteSymbolKind>) {
    setPlaceKind(placeKind, kind)
}

@Composable
private fun PlaceKindLabel(kind: SiteSymbolKind) {
    Text(kind.label)
}

private fun selectCircuitKind(kind: SiteCircuitKind, circuitDraft: MutableState<List<SiteCircuitPoint>>, circuitKind: MutableState<SiteCircuitKind>) {
    // The kind changes only while no points are drafted, so a run in progress keeps a single kind.
    if (getCircuitDraft(circuitDraft).isEmpty()) {
        setCircuitKind(circuitKind, kind)
    }
}

@Composable
private fun CircuitKindLabel(kind: SiteCircuitKind) {
    Text(kind.label)
}

private fun onLabelTextChange(labelText: MutableState<String>, it: String) {
    setLabelText(labelText, it)
}

private fun onCanvasSizeChange(canvasSize: MutableState<IntSize>, it: IntSize) {
    setCanvasSize(canvasSize, it)
}

private fun currentWalls(wallsNow: State<List<SiteWall>>): List<SiteWall> = wallsNow.value

private fun currentSymbols(symbolsNow: State<List<SiteSymbol>>): List<SiteSymbol> = symbolsNow.value

private fun currentVisibleSymbols(visibleNow: State<List<SiteSymbol>>): List<SiteSymbol> = visibleNow.value

private fun currentChain(chainNow: State<Offset?>): Offset? = chainNow.value

private fun currentGrid(gridNow: State<Float>): Float = gridNow.value

private fun currentScale(scaleNow: State<Float>): Float = scaleNow.value

private fun currentPanX(panXNow: State<Float>): Float = panXNow.value

private fun currentPanY(panYNow: State<Float>): Float = panYNow.value

private fun currentWallRole(wallRoleNow: State<String>): String = wallRoleNow.value

private fun currentPlaceKind(placeKindNow: State<SiteSymbolKind>): SiteSymbolKind = placeKindNow.value

private fun currentPlaceLayer(placeLayerNow: State<SiteLayer>): SiteLayer = placeLayerNow.value

private fun currentCircuits(circuitsNow: State<List<SiteCircuit>>): List<SiteCircuit> = circuitsNow.value

private fun currentDraft(draftNow: State<List<SiteCircuitPoint>>): List<SiteCircuitPoint> = draftNow.value

private fun currentCircuitKind(kindNow: State<SiteCircuitKind>): SiteCircuitKind = kindNow.value

private fun handlePointerEvent(scale: MutableState<Float>, panX: MutableState<Float>, panY: MutableState<Float>, scope: AwaitPointerEventScope, event: PointerEvent) {
    val wheel = event.changes.firstOrNull() ?: return
    val delta = wheel.scrollDelta.y
    // Events with no vertical scroll return unconsumed, so other handlers still receive them.
    if (delta == 0f) return

    // Scrolling up (negative delta) zooms in. 0.89285713 is 1/1.12, so one notch in and one notch
    // out return to the same scale unless the clamp below cut the step short.
    val factor = if (delta < 0f) 1.12f else 0.89285713f

    val previous = getScale(scale)
    // Scale stays within 12 to 120 screen pixels per plan unit, whichever direction the wheel
    // turns.
    val next = (previous * factor).coerceIn(12f, 120f)

    // Keep the plan point under the cursor in place while zooming.
    val focusX = (wheel.position.x - getPanX(panX)) / previous
    val focusY = (wheel.position.y - getPanY(panY)) / previous

    setScale(scale, next)
    // With cursor x 300, pan 100 and scale 40, focusX is 5; at scale 44.8 pan becomes 300 - 5 ×
    // 44.8 = 76, keeping that point at x 300.
    setPanX(panX, wheel.position.x - focusX * next)
    setPanY(panY, wheel.position.y - focusY * next)
    // Consuming the change keeps the same wheel step from also being handled elsewhere.
    wheel.consume()
}

private fun drawCircuitRun(canvas: DrawScope, scale: MutableState<Float>, panX: MutableState<Float>, panY: MutableState<Float>, points: List<SiteCircuitPoint>, color: Color, width: Float) {
    // Draws one segment per consecutive pair, so a run with fewer than two points draws nothing.
    // Points map to the screen as plan × scale + pan, the same mapping the zoom handler keeps.
    points.zipWithNext().forEach { (a, b) ->
        canvas.drawLine(
            color = color,
            start = Offset(a.x * getScale(scale) + getPanX(panX), a.y * getScale(scale) + getPanY(panY)),
            end = Offset(b.x * getScale(scale) + getPanX(panX), b.y * getScale(scale) + getPanY(panY)),
            strokeWidth = width
        )
    }
}
