package com.draleria.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeSitePlanRepository
import com.draleria.shared.data.newBudgetLineId
import com.draleria.shared.model.Budget
import com.draleria.shared.model.SiteBound
import com.draleria.shared.model.SiteCircuit
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteCircuitPoint
import com.draleria.shared.model.SiteLabel
import com.draleria.shared.model.SitePlan
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteWall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    message: MutableState<String>,
) {
    // The saving flag stops a second save from launching while one is still running.
    if (canEdit && !isSaving(saving)) {
        setSaving(saving, true)
        scope.launch {
            // The plan is built when the coroutine runs, so it reads the state lists at that
            // moment.
            val plan = SitePlan(
                walls = wallsOf(walls),
                parcel = parcelOf(parcel),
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
    message: MutableState<String>,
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
    message: MutableState<String>,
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
    chainStart: MutableState<SiteCircuitPoint?>,
    pendingLabel: MutableState<SiteLabel?>,
    selectedWallId: MutableState<String?>,
    selectedSymbolId: MutableState<String?>,
    selectedCircuitId: MutableState<String?>,
) {
    {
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
    }()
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
    canvasSize: MutableState<Long>,
    walls: MutableState<List<SiteWall>>,
    symbols: MutableState<List<SiteSymbol>>,
    labels: MutableState<List<SiteLabel>>,
    parcel: MutableState<List<SiteBound>>,
    scale: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
) {
    {
        // The canvas size is packed into one Long, with the width in the high 32 bits and the
        // height in the low 32. For example, 800 x 600 is stored as (800 shl 32) or 600.
        val w = (canvasSizeOf(canvasSize) ushr 32).toInt()
        val h = (canvasSizeOf(canvasSize) and 0xFFFFFFFFL).toInt()
        fitToView(walls, symbols, labels, parcel, scale, panX, panY, w, h)
    }()
}

private fun applyWallRole(
    storage: String,
    wallRole: MutableState<String?>,
    selectedWallId: MutableState<String?>,
    walls: MutableState<List<SiteWall>>,
    dirty: MutableState<Boolean>,
    message: MutableState<String>,
) {
    {
        // The role is stored even with no wall selected. Walls change, and dirty is set, only when
        // one is selected.
        setWallRole(wallRole, storage)
        val selWall = selectedWallIdOf(selectedWallId)
        if (selWall != null) {
            setWalls(walls, wallsOf(walls).map { if (it.id == selWall) it.copy(storage = storage) else it })
            markDirty(dirty, message)
        }
    }()
}
