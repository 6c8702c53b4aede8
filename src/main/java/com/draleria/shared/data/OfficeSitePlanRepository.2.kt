package com.draleria.shared.data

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
import com.draleria.shared.model.SiteWall

/**
 * A grid step of zero, negative or NaN would fail the "> 0" test and fall back to 0.5 m.
 */
internal fun SitePlanDto.toModel(): SitePlan = SitePlan(
    version = version,
    gridMeters = gridMeters.toFloat().takeIf { it > 0f } ?: 0.5f,
    walls = walls.map {
        // Only a blank role is defaulted. bulgeM passes through unchecked.
        SiteWall(it.id, it.x1.toFloat(), it.y1.toFloat(), it.x2.toFloat(), it.y2.toFloat(),
            it.role.ifBlank { "maestra" }, it.bulgeM.toFloat())
    },
    bounds = bounds.map {
        // Blank layer and fence kind get defaults, but heightM is kept as stored, zero included.
        SiteBound(
            it.id, it.x1.toFloat(), it.y1.toFloat(), it.x2.toFloat(), it.y2.toFloat(),
            it.layer.ifBlank { "proposed" }, it.heightM.toFloat(), it.fenceKind.ifBlank { "tela" },
        )
    },
    labels = labels.map { SiteLabel(it.id, it.x.toFloat(), it.y.toFloat(), it.text) },
    symbols = symbols.map { s ->
        val kind = SiteSymbolKind.fromStorage(s.kind)
        // Width and depth of zero or less fall back to the defaults of the kind resolved above, so
        // kind must be read first. A NaN also fails the "> 0" test and gets the default.
        SiteSymbol(
            id = s.id, kind = kind, layer = SiteLayer.fromStorage(s.layer),
            x = s.x.toFloat(), y = s.y.toFloat(), rotationDeg = s.rotationDeg.toFloat(),
            widthMeters = s.widthMeters.toFloat().takeIf { it > 0f } ?: kind.defaultWidthMeters,
            depthMeters = s.depthMeters.toFloat().takeIf { it > 0f } ?: kind.defaultDepthMeters,
            wallId = s.wallId, doorHinge = DoorHinge.fromStorage(s.doorHinge),
            doorSwing = DoorSwing.fromStorage(s.doorSwing), note = s.note,
            mountHeightMeters = s.mountHeightMeters.toFloat(),
        )
    },
    // Circuits with fewer than two points are dropped.
    circuits = circuits.mapNotNull { c ->
        val pts = c.points.map { SiteCircuitPoint(it.x.toFloat(), it.y.toFloat()) }
        if (pts.size < 2) null
        else SiteCircuit(c.id, SiteCircuitKind.fromStorage(c.kind), pts, c.sectionMm2.toFloat())
    },
)
