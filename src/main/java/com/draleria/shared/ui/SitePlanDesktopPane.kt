package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draleria.shared.data.OfficeSession
import com.draleria.shared.data.OfficeSitePlanRepository
import com.draleria.shared.data.canEditBudgetOnDesktop
import com.draleria.shared.data.newBudgetLineId
import com.draleria.shared.model.Budget
import com.draleria.shared.model.DoorHinge
import com.draleria.shared.model.DoorSwing
import com.draleria.shared.model.SiteBound
import com.draleria.shared.model.SiteCircuit
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteCircuitPoint
import com.draleria.shared.model.SiteLabel
import com.draleria.shared.model.SiteLayer
import com.draleria.shared.model.SitePlan
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteSymbolKind
import com.draleria.shared.model.SiteTrade
import com.draleria.shared.model.SiteWall
import com.draleria.shared.model.isSwingDoor
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val BrandAmber = OfficeColors.Copper
private val BrandTeal = OfficeColors.Teal

private val GridMinor = Color(0xFFD8E4E5)
private val GridMajor = Color(0xFFB0C2C4)
private val WallColor = BrandSlate
private val ExistingColor = Color(0xFF6B7C82)
private val ProposedColor = BrandAmber

private val CotaInk = Color(0xFF1A4A56)

private data class WorldBounds(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    /**
     * Min and max are not checked for order. For example, minX 2 and maxX 10 give width 8 and
     * centerX 6.
     */
    val width get() = maxX - minX
    val height get() = maxY - minY
    val centerX get() = (minX + maxX) / 2f
    val centerY get() = (minY + maxY) / 2f
}

/**
 * Opening cut spanning t0 to t1, drawn with the given symbol.
 */
private data class DesktopOpeningCut(
    val t0: Float,
    val t1: Float,
    val symbol: SiteSymbol,
)

private class SitePlanFullscreenDisposable(
    private val onSitePlanFullscreen: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Leaving the composition always reports fullscreen as off.
     */
    override fun dispose() {
        onSitePlanFullscreen(false)
    }
}

/**
 * Plano de obra of one budget: the 2D editor (walls, symbols by trade, circuits, labels) and its
 * 3D view. It takes the whole window while shown ([onSitePlanFullscreen]); it is read-only when the
 * access or the budget's status allows no edit.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun SitePlanDesktopPane(
    budget: Budget,
    onSitePlanFullscreen: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val repository = remember { OfficeSitePlanRepository() }
    val textMeasurer = rememberTextMeasurer()
    val canEdit = OfficeSession.access.isWritable && canEditBudgetOnDesktop(budget.status)

    val walls = remember { mutableStateOf<List<SiteWall>>(emptyList()) }
    val parcel = remember { mutableStateOf<List<SiteBound>>(emptyList()) }
    val labels = remember { mutableStateOf<List<SiteLabel>>(emptyList()) }
    val symbols = remember { mutableStateOf<List<SiteSymbol>>(emptyList()) }
    val circuits = remember { mutableStateOf<List<SiteCircuit>>(emptyList()) }
    val gridMeters = remember { mutableStateOf(0.5f) }
    val dirty = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val tool = remember { mutableStateOf(if (canEdit) DesktopPlanTool.WALL else DesktopPlanTool.SELECT) }
    val selectedWallId = remember { mutableStateOf<String?>(null) }
    val selectedSymbolId = remember { mutableStateOf<String?>(null) }
    val selectedCircuitId = remember { mutableStateOf<String?>(null) }
    val chainStart = remember { mutableStateOf<Offset?>(null) }
    val pendingLabel = remember { mutableStateOf<Offset?>(null) }
    val labelText = remember { mutableStateOf("") }
    val wallLengthDraft = remember { mutableStateOf("") }
    val wallRole = remember { mutableStateOf("maestra") }
    val circuitDraft = remember { mutableStateOf<List<SiteCircuitPoint>>(emptyList()) }
    val draftKind = remember { mutableStateOf(SiteCircuitKind.LIGHTING) }
    val viewTrades = remember { mutableStateOf(SiteTrade.entries.toSet()) }
    val placeTrade = remember { mutableStateOf(SiteTrade.OPENING) }
    val placeKind = remember { mutableStateOf(SiteSymbolKind.DOOR) }
    val placeLayer = remember { mutableStateOf(SiteLayer.PROPOSED) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val scale = remember { mutableStateOf(36f) }
    val panX = remember { mutableStateOf(80f) }
    val panY = remember { mutableStateOf(80f) }
    val fitPending = remember { mutableStateOf(false) }
    val sceneMode = remember { mutableStateOf<DesktopSceneMode?>(null) }

    val visibleSymbols = symbols.value.filter { it.kind.trade in viewTrades.value }
    val visibleCircuits = circuits.value.filter { it.kind.desktopTrade() in viewTrades.value }

    // The pointer handlers outlive recompositions, so they read the latest values through these.
    val wallsNow = rememberUpdatedState(walls.value)
    val symbolsNow = rememberUpdatedState(symbols.value)
    val visibleNow = rememberUpdatedState(visibleSymbols)
    val chainNow = rememberUpdatedState(chainStart.value)
    val gridNow = rememberUpdatedState(gridMeters.value)
    val scaleNow = rememberUpdatedState(scale.value)
    val panXNow = rememberUpdatedState(panX.value)
    val panYNow = rememberUpdatedState(panY.value)
    val wallRoleNow = rememberUpdatedState(wallRole.value)
    val placeKindNow = rememberUpdatedState(placeKind.value)
    val placeLayerNow = rememberUpdatedState(placeLayer.value)
    val circuitsNow = rememberUpdatedState(circuits.value)
    val draftNow = rememberUpdatedState(circuitDraft.value)
    val kindNow = rememberUpdatedState(draftKind.value)
    val canEditNow = rememberUpdatedState(canEdit)

    LaunchedEffect(budget.id) {
        loading.value = true
        repository.getPlan(budget.id)
            .onSuccess { plan ->
                setWalls(walls, plan.walls)
                parcel.value = plan.bounds
                labels.value = plan.labels
                setSymbols(symbols, plan.symbols)
                setCircuits(circuits, plan.circuits)
                gridMeters.value = plan.gridMeters
                setDirty(dirty, false)
                fitPending.value = true
            }
            .onFailure { setMessage(message, it.message ?: "No se pudo cargar el plano.") }
        loading.value = false
    }
    // Fits once the plan is loaded and the canvas has its size, whichever comes last.
    LaunchedEffect(fitPending.value, canvasSize.value) {
        if (fitPending.value && canvasSizeOf(canvasSize).width >= 8) {
            fitToViewOnCanvas(canvasSize, walls, symbols, labels, parcel, scale, panX, panY)
            fitPending.value = false
        }
    }
    DisposableEffect(Unit) {
        onSitePlanFullscreen(true)
        SitePlanFullscreenDisposable(onSitePlanFullscreen)
    }

    val mode = sceneMode.value
    if (mode != null) {
        DesktopPlanScene(
            walls = walls.value,
            bounds = parcel.value,
            symbols = symbols.value,
            circuits = circuits.value,
            installation = mode == DesktopSceneMode.INSTALL,
            onClose = { sceneMode.value = null },
            modifier = modifier,
        )
        return
    }

    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val plan = SitePlan(walls = walls.value)
        OfficePageHeader(
            title = "Plano de obra · ${budget.title.ifBlank { "Sin título" }}",
            subtitle = "${walls.value.size} ${if (walls.value.size == 1) "pared" else "paredes"} · ${formatDesktopMeters(plan.totalWallMeters().toFloat())} m de pared",
        ) {
            if (canEdit) {
                Button(
                    onClick = { saveAction(canEdit, scope, saving, repository, budget, walls, parcel, labels, symbols, circuits, gridMeters, dirty, message) },
                    enabled = isDirty(dirty) && !isSaving(saving),
                    colors = officePrimaryButtonColors(),
                ) { saveActionLabel(saving, dirty) }
            }
            OutlinedButton(onClick = { fitToViewOnCanvas(canvasSize, walls, symbols, labels, parcel, scale, panX, panY) }) { Text("Ajustar") }
            OutlinedButton(onClick = { sceneMode.value = DesktopSceneMode.MODEL }) { Text("Vista 3D") }
            OutlinedButton(onClick = { sceneMode.value = DesktopSceneMode.INSTALL }) { Text("Instalación 3D") }
            if (onClose != null) TextButton(onClick = onClose) { Text("Cerrar plano") }
        }
        if (!canEdit) {
            Text("Solo lectura: el plano se edita en borradores o enviados, con acceso de escritura.", color = OfficeColors.muted)
        }

        // Tools; read-only keeps moving and selecting.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val tools = if (canEdit) DesktopPlanTool.entries else listOf(DesktopPlanTool.PAN, DesktopPlanTool.SELECT)
            tools.forEach { t ->
                FilterChip(
                    selected = tool.value == t,
                    onClick = { selectTool(t, tool, chainStart, pendingLabel, selectedWallId, selectedSymbolId, selectedCircuitId) },
                    label = { toolLabel(t) },
                )
            }
            if (canEdit && (selectedWallId.value != null || selectedSymbolId.value != null || selectedCircuitId.value != null)) {
                TextButton(onClick = { deleteSelected(canEdit, selectedWallId, selectedSymbolId, selectedCircuitId, walls, symbols, dirty, message, circuits) }) {
                    Text("Borrar selección", color = OfficeColors.danger)
                }
            }
        }

        // The chosen tool's options.
        val selectedWall = walls.value.firstOrNull { it.id == selectedWallId.value }
        if (canEdit && (tool.value == DesktopPlanTool.WALL || selectedWall != null)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                listOf("maestra" to "Maestra", "tabique" to "Tabique", "pladur" to "Pladur", "cerramiento" to "Cerramiento").forEach { (storage, label) ->
                    FilterChip(
                        selected = (selectedWall?.role ?: wallRole.value) == storage,
                        onClick = { applyWallRole(storage, wallRole, selectedWallId, walls, dirty, message) },
                        label = { WallDimensionText(label, storage) },
                    )
                }
                if (selectedWall != null) {
                    OutlinedTextField(
                        value = getWallLengthDraft(wallLengthDraft),
                        onValueChange = { onWallLengthChange(wallLengthDraft, it) },
                        label = { Text("Longitud (m)") },
                        singleLine = true,
                        modifier = Modifier.width(150.dp),
                    )
                    TextButton(onClick = { applySelectedWallLength(canEdit, walls, selectedWallId, wallLengthDraft, message, dirty) }) { Text("Aplicar longitud") }
                }
            }
        }
        if (canEdit && tool.value == DesktopPlanTool.PLACE) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SiteTrade.entries.forEach { trade ->
                    FilterChip(selected = placeTrade.value == trade, onClick = { selectPlaceTrade(trade, placeTrade, placeKind) }, label = { PlaceTradeLabel(trade) })
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SiteSymbolKind.forTrade(placeTrade.value).forEach { kind ->
                    FilterChip(selected = placeKind.value == kind, onClick = { selectPlaceKind(kind, placeKind) }, label = { PlaceKindLabel(kind) })
                }
                SiteLayer.entries.forEach { layer ->
                    FilterChip(selected = placeLayer.value == layer, onClick = { placeLayer.value = layer }, label = { Text(layer.shortLabel) })
                }
            }
        }
        if (canEdit && tool.value == DesktopPlanTool.TRACE) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SiteCircuitKind.entries.forEach { kind ->
                    FilterChip(selected = draftKind.value == kind, onClick = { selectCircuitKind(kind, circuitDraft, draftKind) }, label = { CircuitKindLabel(kind) })
                }
                TextButton(onClick = { finishTrace(canEdit, circuitDraft, message, circuits, draftKind, dirty) }) { Text("Terminar trazo") }
            }
        }
        val labelAt = getPendingLabel(pendingLabel)
        if (canEdit && tool.value == DesktopPlanTool.LABEL && labelAt != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = getLabelText(labelText),
                    onValueChange = { onLabelTextChange(labelText, it) },
                    label = { Text("Texto") },
                    singleLine = true,
                )
                TextButton(onClick = {
                    if (getLabelText(labelText).isNotBlank()) {
                        labels.value = labelsOf(labels) + SiteLabel(newBudgetLineId(), labelAt.x, labelAt.y, getLabelText(labelText).trim())
                        setPendingLabel(pendingLabel, null)
                        setLabelText(labelText, "")
                        markDirty(dirty, message)
                    }
                }) { Text("Añadir texto") }
            }
        }

        // Trades shown on the plan.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
            Text("Ver:", color = OfficeColors.muted)
            SiteTrade.entries.forEach { trade ->
                FilterChip(selected = trade in getViewTrades(viewTrades), onClick = { toggleViewTrade(trade, viewTrades) }, label = { ViewTradeLabel(trade) })
            }
        }

        Box(
            Modifier.weight(1f).fillMaxWidth()
                .officeCardChrome()
                .clipToBounds()
                .semantics { contentDescription = "Lienzo del plano" }
                .onSizeChanged { onCanvasSizeChange(canvasSize, it) }
                .onPointerEvent(PointerEventType.Scroll) { handlePointerEvent(scale, panX, panY, this, it) }
                .pointerInput(Unit) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        setPanX(panX, getPanX(panX) + drag.x)
                        setPanY(panY, getPanY(panY) + drag.y)
                    }
                }
                .pointerInput(Unit) {
                    detectTapGestures { pos ->
                        val world = worldOf(pos, currentPanX(panXNow), currentPanY(panYNow), currentScale(scaleNow))
                        val t = tool.value
                        if (!canEditNow.value && t != DesktopPlanTool.SELECT) return@detectTapGestures
                        when (t) {
                            DesktopPlanTool.PAN -> Unit
                            DesktopPlanTool.WALL -> {
                                val from = currentChain(chainNow)
                                val p = wallPoint(world, from, currentWalls(wallsNow), currentScale(scaleNow))
                                if (from != null && p != from) {
                                    setWalls(walls, currentWalls(wallsNow) + SiteWall(newBudgetLineId(), from.x, from.y, p.x, p.y, currentWallRole(wallRoleNow)))
                                    markDirty(dirty, message)
                                }
                                // Each wall starts where the last one ended.
                                setChainStart(chainStart, p)
                            }
                            DesktopPlanTool.PLACE -> {
                                val kind = currentPlaceKind(placeKindNow)
                                // A wall symbol goes onto the nearest wall within 0.6 m, along it.
                                val host = if (kind.snapsToWall) nearestWall(currentWalls(wallsNow), world.x, world.y)?.takeIf { it.second <= 0.6f } else null
                                val at = host?.third ?: world
                                setSymbols(
                                    symbols,
                                    currentSymbols(symbolsNow) + SiteSymbol(
                                        id = newBudgetLineId(), kind = kind, layer = currentPlaceLayer(placeLayerNow),
                                        x = at.x, y = at.y, rotationDeg = host?.first?.angleDeg() ?: 0f,
                                        widthMeters = kind.defaultWidthMeters, depthMeters = kind.defaultDepthMeters,
                                        wallId = host?.first?.id ?: "",
                                    ),
                                )
                                markDirty(dirty, message)
                            }
                            DesktopPlanTool.TRACE -> {
                                val last = currentDraft(draftNow).lastOrNull()?.let { Offset(it.x, it.y) }
                                val p = snapWorld(gridMeters, world, last, currentGrid(gridNow))
                                setCircuitDraft(circuitDraft, currentDraft(draftNow) + SiteCircuitPoint(p.x, p.y))
                                val n = circuitDraftOf(circuitDraft).size
                                setMessage(message, "${currentCircuitKind(kindNow).label}: $n ${if (n == 1) "punto" else "puntos"}. «Terminar trazo» lo añade al plano.")
                            }
                            DesktopPlanTool.LABEL -> setPendingLabel(pendingLabel, world)
                            DesktopPlanTool.SELECT -> {
                                // Hit within 10 px: a symbol first, then a circuit, then a wall.
                                val tol = 10f / currentScale(scaleNow)
                                val sym = currentVisibleSymbols(visibleNow).minByOrNull { hypot(it.x - world.x, it.y - world.y) }
                                    ?.takeIf { hypot(it.x - world.x, it.y - world.y) <= tol }
                                val circuit = currentCircuits(circuitsNow).filter { it.kind.desktopTrade() in viewTrades.value }
                                    .minByOrNull { distToPolyline(it.points, world.x, world.y) }
                                    ?.takeIf { distToPolyline(it.points, world.x, world.y) <= tol }
                                val wall = currentWalls(wallsNow).minByOrNull { distToWall(it, world.x, world.y) }
                                    ?.takeIf { distToWall(it, world.x, world.y) <= tol }
                                setSelectedSymbolId(selectedSymbolId, sym?.id)
                                setSelectedCircuitId(selectedCircuitId, if (sym == null) circuit?.id else null)
                                setSelectedWallId(selectedWallId, if (sym == null && circuit == null) wall?.id else null)
                                if (sym == null && circuit == null && wall != null) setWallLengthDraft(wallLengthDraft, formatDesktopMeters(wall.lengthMeters()))
                            }
                        }
                    }
                }
                .drawBehind {
                    drawPlanContent(
                        visibleCircuits, visibleSymbols, gridMeters, scale, panX, panY, walls, textMeasurer,
                        selectedWallId, parcel, selectedCircuitId, circuitDraft, draftKind, chainStart,
                        selectedSymbolId, labels, pendingLabel, this,
                    )
                },
        ) {
            if (loading.value) Box(Modifier.padding(12.dp)) { OfficeLoadingLabel() }
            // Over the canvas, so the plan does not move when a message comes or goes.
            message.value?.let {
                Text(it, color = OfficeColors.ink, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp).background(OfficeColors.MistWarm).padding(8.dp))
            }
        }
    }
}


private fun saveAction(
    canEdit: Boolean,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    repository: OfficeSitePlanRepository,
    budget: Budget,
    walls: MutableState<List<SiteWall>>,
    parcel: MutableState<List<SiteBound>>,
    labels: MutableState<List<SiteLabel>>,
    symbols: MutableState<List<SiteSymbol>>,
    circuits: MutableState<List<SiteCircuit>>,
    gridMeters: MutableState<Float>,
    dirty: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The saving flag stops a second save from launching while one is still running.
    if (canEdit && !isSaving(saving)) {
        setSaving(saving, true)
        scope.launch {
            // The plan is built when the coroutine runs, so it reads the state lists at that
            // moment.
            val plan = SitePlan(
                walls = wallsOf(walls),
                bounds = parcelOf(parcel),
                labels = labelsOf(labels),
                symbols = symbolsOf(symbols),
                circuits = circuitsOf(circuits),
                gridMeters = gridMetersOf(gridMeters),
            )
            repository.savePlan(budget.id, plan)
                .onSuccess {
                    // Only a successful save clears dirty. A failed save leaves the plan marked as
                    // unsaved.
                    setDirty(dirty, false)
                    setSaving(saving, false)
                    setMessage(message, "Plano guardado.")
                }
                .onFailure {
                    // Saving is reset on both paths, so a failure still re-enables the save
                    // action.
                    setSaving(saving, false)
                    setMessage(message, it.message ?: "No se pudo guardar.")
                }
        }
    }
}

private fun finishTrace(
    canEdit: Boolean,
    circuitDraft: MutableState<List<SiteCircuitPoint>>,
    message: MutableState<String?>,
    circuits: MutableState<List<SiteCircuit>>,
    draftKind: MutableState<SiteCircuitKind>,
    dirty: MutableState<Boolean>,
) {
    if (!canEdit) return
    // With fewer than two points the draft is kept, so the user can keep adding points.
    if (circuitDraftOf(circuitDraft).size < 2) setMessage(message, "El trazo necesita al menos dos puntos.") else {
        setCircuits(circuits, circuitsOf(circuits) + SiteCircuit(newBudgetLineId(), draftKindOf(draftKind), circuitDraftOf(circuitDraft)))
        // The draft is cleared only after its points have been copied into the new circuit.
        setCircuitDraft(circuitDraft, emptyList())
        markDirty(dirty, message)
    }
}

private fun deleteSelected(
    canEdit: Boolean,
    selectedWallId: MutableState<String?>,
    selectedSymbolId: MutableState<String?>,
    selectedCircuitId: MutableState<String?>,
    walls: MutableState<List<SiteWall>>,
    symbols: MutableState<List<SiteSymbol>>,
    dirty: MutableState<Boolean>,
    message: MutableState<String?>,
    circuits: MutableState<List<SiteCircuit>>,
) {
    if (!canEdit) return
    val wallId = selectedWallIdOf(selectedWallId)
    val symbolId = selectedSymbolIdOf(selectedSymbolId)
    val circuitId = selectedCircuitIdOf(selectedCircuitId)
    // Only one item is deleted per call. A selected wall wins over a selected symbol, and a symbol
    // wins over a circuit.
    when {
        wallId != null -> {
            setWalls(walls, wallsOf(walls).filterNot { it.id == wallId })
            // Symbols on the removed wall are kept but detached by setting their wallId to "".
            setSymbols(symbols, symbolsOf(symbols).map { if (it.wallId == wallId) it.copy(wallId = "") else it })
            setSelectedWallId(selectedWallId, null)
            markDirty(dirty, message)
        }
        symbolId != null -> {
            setSymbols(symbols, symbolsOf(symbols).filterNot { it.id == symbolId })
            setSelectedSymbolId(selectedSymbolId, null)
            markDirty(dirty, message)
        }
        circuitId != null -> {
            setCircuits(circuits, circuitsOf(circuits).filterNot { it.id == circuitId })
            setSelectedCircuitId(selectedCircuitId, null)
            markDirty(dirty, message)
        }
        else -> Unit
    }
}

@Composable
private fun RowScope.saveActionLabel(saving: MutableState<Boolean>, dirty: MutableState<Boolean>) {
    Text(
        when {
            // Saving takes precedence, so an unsaved plan shows the in-progress text during a
            // save.
            isSaving(saving) -> "Guardando…"
            isDirty(dirty) -> "Guardar plano"
            else -> "Guardado"
        },
    )
}

private fun selectTool(
    t: DesktopPlanTool,
    tool: MutableState<DesktopPlanTool>,
    chainStart: MutableState<Offset?>,
    pendingLabel: MutableState<Offset?>,
    selectedWallId: MutableState<String?>,
    selectedSymbolId: MutableState<String?>,
    selectedCircuitId: MutableState<String?>,
) {
    setTool(tool, t)
    // Any half-finished chain or label is dropped whenever the tool changes.
    setChainStart(chainStart, null)
    setPendingLabel(pendingLabel, null)
    // The selection survives only when switching to SELECT.
    if (t != DesktopPlanTool.SELECT) {
        setSelectedWallId(selectedWallId, null)
        setSelectedSymbolId(selectedSymbolId, null)
        setSelectedCircuitId(selectedCircuitId, null)
    }
}

@Composable
private fun toolLabel(t: DesktopPlanTool) {
    Text(
        when (t) {
            DesktopPlanTool.PAN -> "Mover"
            DesktopPlanTool.WALL -> "Pared"
            DesktopPlanTool.PLACE -> "Símbolo"
            DesktopPlanTool.TRACE -> "Trazar"
            DesktopPlanTool.SELECT -> "Seleccionar"
            DesktopPlanTool.LABEL -> "Texto"
        },
    )
}

private fun fitToViewOnCanvas(
    canvasSize: MutableState<IntSize>,
    walls: MutableState<List<SiteWall>>,
    symbols: MutableState<List<SiteSymbol>>,
    labels: MutableState<List<SiteLabel>>,
    parcel: MutableState<List<SiteBound>>,
    scale: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
) {
    val w = canvasSizeOf(canvasSize).width.toFloat()
    val h = canvasSizeOf(canvasSize).height.toFloat()
    fitToView(walls, symbols, labels, parcel, scale, panX, panY, w, h)
}

private fun applyWallRole(
    storage: String,
    wallRole: MutableState<String>,
    selectedWallId: MutableState<String?>,
    walls: MutableState<List<SiteWall>>,
    dirty: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The role is stored even with no wall selected. Walls change, and dirty is set, only when
    // one is selected.
    setWallRole(wallRole, storage)
    val selWall = selectedWallIdOf(selectedWallId)
    if (selWall != null) {
        setWalls(walls, wallsOf(walls).map { if (it.id == selWall) it.copy(role = storage) else it })
        markDirty(dirty, message)
    }
}

@Composable
private fun WallDimensionText(label: String, storage: String) {
    Text("$label · ${formatDesktopMeters(desktopWallThickness(storage))} m")
}

private fun onWallLengthChange(wallLengthDraft: MutableState<String>, value: String) {
    setWallLengthDraft(wallLengthDraft, value)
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
    if (circuitDraftOf(circuitDraft).isEmpty()) {
        setCircuitKind(circuitKind, kind)
    }
}

@Composable
private fun CircuitKindLabel(kind: SiteCircuitKind) {
    Text(kind.label)
}

private fun onLabelTextChange(labelText: MutableState<String>, value: String) {
    setLabelText(labelText, value)
}

private fun onCanvasSizeChange(canvasSize: MutableState<IntSize>, value: IntSize) {
    setCanvasSize(canvasSize, value)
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

// The editor's state, read and written by the helpers below.
private fun wallsOf(walls: MutableState<List<SiteWall>>): List<SiteWall> = walls.value
private fun setWalls(walls: MutableState<List<SiteWall>>, value: List<SiteWall>) { walls.value = value }
private fun parcelOf(parcel: MutableState<List<SiteBound>>): List<SiteBound> = parcel.value
private fun labelsOf(labels: MutableState<List<SiteLabel>>): List<SiteLabel> = labels.value
private fun symbolsOf(symbols: MutableState<List<SiteSymbol>>): List<SiteSymbol> = symbols.value
private fun setSymbols(symbols: MutableState<List<SiteSymbol>>, value: List<SiteSymbol>) { symbols.value = value }
private fun circuitsOf(circuits: MutableState<List<SiteCircuit>>): List<SiteCircuit> = circuits.value
private fun setCircuits(circuits: MutableState<List<SiteCircuit>>, value: List<SiteCircuit>) { circuits.value = value }
private fun gridMetersOf(gridMeters: MutableState<Float>): Float = gridMeters.value
private fun isDirty(dirty: MutableState<Boolean>): Boolean = dirty.value
private fun setDirty(dirty: MutableState<Boolean>, value: Boolean) { dirty.value = value }
private fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value
private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
private fun setMessage(message: MutableState<String?>, value: String?) { message.value = value }
private fun setTool(tool: MutableState<DesktopPlanTool>, value: DesktopPlanTool) { tool.value = value }
private fun selectedWallIdOf(selectedWallId: MutableState<String?>): String? = selectedWallId.value
private fun setSelectedWallId(selectedWallId: MutableState<String?>, value: String?) { selectedWallId.value = value }
private fun selectedSymbolIdOf(selectedSymbolId: MutableState<String?>): String? = selectedSymbolId.value
private fun setSelectedSymbolId(selectedSymbolId: MutableState<String?>, value: String?) { selectedSymbolId.value = value }
private fun selectedCircuitIdOf(selectedCircuitId: MutableState<String?>): String? = selectedCircuitId.value
private fun setSelectedCircuitId(selectedCircuitId: MutableState<String?>, value: String?) { selectedCircuitId.value = value }
private fun setChainStart(chainStart: MutableState<Offset?>, value: Offset?) { chainStart.value = value }
private fun setWallRole(wallRole: MutableState<String>, value: String) { wallRole.value = value }
private fun circuitDraftOf(circuitDraft: MutableState<List<SiteCircuitPoint>>): List<SiteCircuitPoint> = circuitDraft.value
private fun setCircuitDraft(circuitDraft: MutableState<List<SiteCircuitPoint>>, value: List<SiteCircuitPoint>) { circuitDraft.value = value }
private fun draftKindOf(draftKind: MutableState<SiteCircuitKind>): SiteCircuitKind = draftKind.value
private fun setCircuitKind(circuitKind: MutableState<SiteCircuitKind>, value: SiteCircuitKind) { circuitKind.value = value }
private fun getViewTrades(viewTrades: MutableState<Set<SiteTrade>>): Set<SiteTrade> = viewTrades.value
private fun setViewTrades(viewTrades: MutableState<Set<SiteTrade>>, value: Set<SiteTrade>) { viewTrades.value = value }
private fun setPlaceTrade(placeTrade: MutableState<SiteTrade>, value: SiteTrade) { placeTrade.value = value }
private fun setPlaceKind(placeKind: MutableState<SiteSymbolKind>, value: SiteSymbolKind) { placeKind.value = value }
private fun canvasSizeOf(canvasSize: MutableState<IntSize>): IntSize = canvasSize.value
private fun setCanvasSize(canvasSize: MutableState<IntSize>, value: IntSize) { canvasSize.value = value }
private fun getScale(scale: MutableState<Float>): Float = scale.value
private fun setScale(scale: MutableState<Float>, value: Float) { scale.value = value }
private fun getPanX(panX: MutableState<Float>): Float = panX.value
private fun setPanX(panX: MutableState<Float>, value: Float) { panX.value = value }
private fun getPanY(panY: MutableState<Float>): Float = panY.value
private fun setPanY(panY: MutableState<Float>, value: Float) { panY.value = value }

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
    if (abs(wall.bulgeM) > 0.01f) {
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
        drawWallPiece(color, selected, wall, nx, ny, half, scale, panX, panY, t0, t1)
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
    drawWallCota(wall, nx, ny, t = 0.5f, out = half + 0.42f, scale, panX, panY, text = "${formatDesktopMeters(len)} m", measurer = textMeasurer)
    // Partial dimensions either side of the opening appear only when the wall has exactly one
    // opening and that side is longer than 0.2 m.
    if (cuts.size == 1) {
        val cut = cuts.first()
        val leftLen = cut.t0 * len
        val rightLen = (1f - cut.t1) * len
        if (leftLen > 0.2f) {
            drawWallCota(wall, nx, ny, t = cut.t0 / 2f, out = half + 0.42f, scale, panX, panY, text = formatDesktopMeters(leftLen), measurer = textMeasurer)
        }
        if (rightLen > 0.2f) {
            drawWallCota(wall, nx, ny, t = (cut.t1 + 1f) / 2f, out = half + 0.42f, scale, panX, panY, text = formatDesktopMeters(rightLen), measurer = textMeasurer)
        }
    }

    // Aberturas: marco + hoja según el tipo, con su medida al pie.
    cuts.forEach { cut ->
        val mid = (cut.t0 + cut.t1) / 2f
        drawWallCota(
            wall, nx, ny, t = mid, out = -(half + 0.28f), scale, panX, panY,
            text = formatDesktopMeters((cut.t1 - cut.t0) * len), measurer = textMeasurer,
        )
        if (cut.symbol.kind.isSwingDoor) {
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
                start = wallPoint(wall, nx, ny, half, scale, panX, panY, cut.t0, 0f),
                end = wallPoint(wall, nx, ny, half, scale, panX, panY, cut.t1, 0f),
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
    val mm = round(meters * 1000f).toInt()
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

// Draws wall pieces and their dimension labels, and keeps track of the plan's bounds.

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
    textMeasurer: TextMeasurer,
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

    val gridSpacingPx = gridMeters.value * scale.value
    // Below 4 px spacing the grid is skipped entirely rather than drawn as a dense smear.
    if (gridSpacingPx >= 4f) {
        // Kotlin's % keeps the sign of panX, so a negative pan starts the first line off-screen
        // left; the loop still reaches the visible ones. With panX = 130 and spacing 50, lines
        // fall at 30, 80, 130 and so on.
        var gx = (panX.value % gridSpacingPx)
        var ix = 0
        while (gx < w) {
            // Every second grid line is drawn as a major line
            val isMeter = abs((gx - panX.value) / gridSpacingPx).toInt() % 2 == 0
            // The index is counted from the pan origin, so the line through world zero is always
            // major. With gx = 30 and panX = 130 the index is 2, which gives a major line.
            val gridColor = if (isMeter) GridMajor else GridMinor
            canvas.drawLine(gridColor, Offset(gx, 0f), Offset(gx, h), 1f)
            gx += gridSpacingPx
            // Each axis is capped at about 400 lines, which bounds the loop on very wide canvases.
            ix++
            if (ix > 400) break
        }
        var gy = (panY.value % gridSpacingPx)
        var iy = 0
        while (gy < h) {
            val isMeter = abs((gy - panY.value) / gridSpacingPx).toInt() % 2 == 0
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
            canvas.drawDesktopWall(
                wall, visibleSymbols,
                wall.id == selectedWallId.value,
                scale.value, panX.value, panY.value,
                textMeasurer,
            )
        )
    }

    // Draw parcel bounds
    for (pb in parcel.value) {
        canvas.drawLine(
            Color(0xFF2E6B45),
            Offset(pb.x1 * scale.value + panX.value, pb.y1 * scale.value + panY.value),
            Offset(pb.x2 * scale.value + panX.value, pb.y2 * scale.value + panY.value),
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
                pt.x * scale.value + panX.value,
                pt.y * scale.value + panY.value,
            ),
        )
    }

    // Draw chain start dot
    chainStart.value?.let { st ->
        val sx = st.x * scale.value + panX.value
        val sy = st.y * scale.value + panY.value
        canvas.drawCircle(color = BrandAmber, radius = 5f, center = Offset(sx, sy))
        // The translucent halo is drawn over the solid dot and extends 7 px beyond it.
        canvas.drawCircle(color = BrandAmber.copy(alpha = 0.25f), radius = 12f, center = Offset(sx, sy))
    }

    // Draw equipment symbols (openings = line, others = circle)
    for (sym in visibleSymbols) {
        // Skipping keeps a wall-mounted opening from being drawn twice.
        if (sym.id in openingSymbolIds) continue // already drawn by wall
        val sx = sym.x * scale.value + panX.value
        val sy = sym.y * scale.value + panY.value
        val isSelected = sym.id == selectedSymbolId.value
        val color = if (isSelected) BrandTeal
        else {
            if (sym.layer == SiteLayer.EXISTING) ExistingColor else ProposedColor
        }
        val r = 8f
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
        val lx = lbl.x * scale.value + panX.value
        val ly = lbl.y * scale.value + panY.value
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
        val px = pl.x * scale.value + panX.value
        val py = pl.y * scale.value + panY.value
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
