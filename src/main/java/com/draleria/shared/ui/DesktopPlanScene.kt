/*
 * Renders a plan as a 3D scene that can be turned and zoomed. Walls, fences along bounds, a floor
 * slab and symbol boxes become flat four-corner faces, and in installation mode circuits become
 * line segments. Both sets are rebuilt only when their inputs change. On every draw an orbit
 * camera is placed around the scene centre from the yaw, pitch and distance state. Each corner is
 * projected through a pinhole model, and faces are painted farthest first by mean depth, with runs
 * drawn over them. Plan (x, y) maps to scene (x, z), and scene y is height in metres.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draleria.shared.model.SiteBound
import com.draleria.shared.model.SiteCircuit
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteLayer
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteSymbolCategory
import com.draleria.shared.model.SiteSymbolKind
import com.draleria.shared.model.SiteTrade
import com.draleria.shared.model.SiteWall
import com.draleria.shared.model.cableRuns
import com.draleria.shared.model.placedHeightMeters
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * Rail and post colours for the fences that parcelFaces builds along site bounds.
 */
private val FenceRail = Color(0xFF2E6B45)
private val FencePostColor = Color(0xFF245538)

/** A point or direction of the scene: x and z on the floor plan, y the height. */
private data class V3(val x: Float, val y: Float, val z: Float) {
    operator fun minus(o: V3): V3 = V3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float): V3 = V3(x * s, y * s, z * s)
}

/** A projected point: screen x and y, and z its depth along the view. */
private data class ScreenPt(val x: Float, val y: Float, val z: Float)

/** Cara en 3D de cuatro vértices más su color. */
private data class Face(
    val a: V3,
    val b: V3,
    val c: V3,
    val d: V3,
    val color: Color,
)

/**
 * A circuit run piece drawn as a line. Runs are never depth-sorted against faces, so they always
 * paint on top of them.
 */
private data class RunSeg(val a: V3, val b: V3, val color: Color)

/**
 * Caja en planta (x1,z1)-(x2,z2), de altura y0..y1.
 */
private data class Band(
    val x1: Float,
    val z1: Float,
    val x2: Float,
    val z2: Float,
    val y0: Float,
    val y1: Float,
)

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DesktopPlanScene(
    walls: List<SiteWall>,
    bounds: List<SiteBound> = emptyList(),
    symbols: List<SiteSymbol>,
    circuits: List<SiteCircuit>,
    installation: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Faces depend only on geometry, so a change to circuits or the installation flag does not
     * rebuild them.
     */
    val faces = remember(walls, bounds, symbols) { buildFaces(walls, bounds, symbols) }
    /**
     * Outside installation mode this stays empty, so the draw loop paints no lines.
     */
    val runs = remember(circuits, symbols, installation) {
        if (installation) buildRuns(circuits, symbols) else emptyList()
    }
    /**
     * fit is both the starting distance and the base of the zoom limits below.
     */
    val fit = remember(walls, bounds, symbols) { fitDistance(walls, bounds, symbols) }
    /**
     * Yaw and pitch keep their values when the geometry changes. Distance is keyed on fit, so it
     * resets whenever the scene extent changes.
     */
    var yaw by remember { mutableFloatStateOf(0.75f) }
    /**
     * The start value of 0.72 rad lies inside the drag range of 0.15 to 1.25, which keeps the
     * camera above the target.
     */
    var pitch by remember { mutableFloatStateOf(0.72f) }
    var distance by remember(fit) { mutableFloatStateOf(fit) }
    val target = remember(walls, bounds, symbols) { sceneTarget(walls, bounds, symbols) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF7FAFA)),
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Scroll) { event ->
                    val change = event.changes.firstOrNull() ?: return@onPointerEvent
                    val delta = change.scrollDelta.y
                    if (delta == 0f) return@onPointerEvent
                    // Rueda hacia abajo = alejar; hacia arriba = acercar.
                    val factor = if (delta < 0f) 1f / 1.12f else 1.12f
                    // The zoom stays between 0.35 and 4 times fit. With fit 20 that is 7 to 80.
                    distance = (distance * factor).coerceIn(fit * 0.35f, fit * 4f)
                    change.consume()
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Dragging 100 px sideways adds 0.8 rad of yaw. Yaw is left unbounded
                        // because sin and cos wrap it.
                        yaw += drag.x * 0.008f
                        // Dragging down lowers pitch. The ceiling of 1.25 stays below π/2, so
                        // forward never lines up with world up, and the cross product for right
                        // never becomes zero.
                        pitch = (pitch - drag.y * 0.006f).coerceIn(0.15f, 1.25f)
                    }
                },
        ) {
            val cam = cameraAt(target, yaw, pitch, distance)
            val up = V3(0f, 1f, 0f)
            val forward = normalize(target - cam)
            val right = normalize(cross(forward, up))
            // This up vector is recomputed from right and forward so the frame stays orthonormal.
            // World up would be tilted relative to the view whenever the camera is pitched.
            val camUp = cross(right, forward)
            val fov = 0.48f
            // tan(0.48) is about 0.52. With an 800 px short side, focal is about 951 px, and a
            // point offset by tan(fov)·depth lands 62% of the short side from the centre.
            val focal = (min(size.width, size.height) * 0.62f) / tan(fov)

            val painted = faces.mapNotNull { face ->
                val pts = listOf(face.a, face.b, face.c, face.d).map {
                    project(it, cam, right, camUp, forward, focal, size.width, size.height)
                }
                // Faces are not clipped. A face with any corner behind the near limit is dropped
                // whole, so walls vanish when the camera is very close.
                if (pts.any { it == null }) return@mapNotNull null
                val ok = pts.filterNotNull()
                // Depth is the mean of the four corner depths. Sorting descending paints far faces
                // first so nearer faces cover them.
                val depth = ok.sumOf { it.z.toDouble() }.toFloat() / ok.size
                Triple(face.color, ok, depth)
            }.sortedByDescending { it.third }

            for ((color, screen, _) in painted) {
                val path = Path()
                path.moveTo(screen[0].x, screen[0].y)
                for (pt in screen.drop(1)) path.lineTo(pt.x, pt.y)
                path.close()
                drawPath(path, color)
                // A translucent dark outline keeps edges visible between neighbouring faces of the
                // same colour.
                drawPath(
                    path = path,
                    color = Color(0xFF243036).copy(alpha = 0.35f),
                    style = Stroke(width = 1.2f),
                )
            }

            // Runs are drawn after all faces, so they show through walls. Each run is a wide
            // translucent black line under a narrower coloured one. A run is skipped if either end
            // is behind the camera.
            for (seg in runs) {
                val a = project(seg.a, cam, right, camUp, forward, focal, size.width, size.height)
                val b = project(seg.b, cam, right, camUp, forward, focal, size.width, size.height)
                if (a != null && b != null) {
                    drawLine(
                        color = Color.Black.copy(alpha = 0.28f),
                        start = Offset(a.x, a.y),
                        end = Offset(b.x, b.y),
                        strokeWidth = 7f,
                    )
                    drawLine(
                        color = seg.color,
                        start = Offset(a.x, a.y),
                        end = Offset(b.x, b.y),
                        strokeWidth = 3.4f,
                    )
                }
            }
        }

        Text(
            text = if (installation) {
                "Instalación · luz, downlight y ventilador por el techo · el aplique sube desde el suelo"
            } else {
                "Vista 3D · arrastra para girar · rueda para zoom"
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = OfficeColors.teal,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )

        // This button only calls onClose. Hiding the scene is up to the caller.
        TextButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp)
                .background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(8.dp)),
        ) {
            Text("Cerrar")
        }
    }
}

/**
 * Builds a fence along a bound: posts at stations about 2.5 m apart, and two rails in each bay
 * between neighbouring stations.
 */
private fun parcelFaces(bound: SiteBound): List<Face> {
    val length = bound.lengthMeters()
    // Bounds under 5 cm yield nothing. This also keeps the division by length below safe.
    if (length < 0.05f) return emptyList()
    // (ux, uy) is the unit direction in plan, and (nx, ny) is that direction turned 90°.
    val ux = (bound.x2 - bound.x1) / length
    val uy = (bound.y2 - bound.y1) / length
    // Normal horizontal; la vertical sigue siendo Y.
    val nx = -uy
    val ny = ux
    val spacing = 2.5f
    // For a 6 m bound the stations are 0, 2.5, 5 and 6. For 5.1 m they are 0, 2.5 and 5.1, because
    // a step must end more than 0.2 m short of the end. This avoids a tiny end bay, at the cost of
    // a final bay up to 2.7 m long.
    val stations = buildList {
        add(0f)
        var along = 0f
        while (along + spacing < length - 0.2f) {
            along += spacing
            add(along)
        }
        // last() always has an element here, because 0 is added first.
        if (length - last() > 0.05f) add(length)
    }
    // A heightM below 0.4 m falls back to FENCE_HEIGHT, which is 1.2 m.
    val fenceHeight = bound.heightM.takeIf { it >= 0.4f } ?: FENCE_HEIGHT
    val faces = mutableListOf<Face>()
    // Each post is a 9 cm square that starts 2 cm above the floor.
    for (station in stations) {
        val cx = bound.x1 + ux * station
        val cy = bound.y1 + uy * station
        faces.addAll(
            orientedFaces(
                cx = cx,
                cy = cy,
                ux = ux,
                uy = uy,
                nx = nx,
                ny = ny,
                halfLength = 0.045f,
                halfThickness = 0.045f,
                y0 = 0.02f,
                y1 = fenceHeight,
                color = FencePostColor,
            ),
        )
    }
    for (index in 0 until stations.lastIndex) {
        val a = stations[index]
        val b = stations[index + 1]
        // This length shadows the bound length and holds only the bay length, floored at 5 cm.
        val length = (b - a).coerceAtLeast(0.05f)
        val mid = (a + b) / 2f
        val cx = bound.x1 + ux * mid
        val cy = bound.y1 + uy * mid
        // Rails sit at 35% and 90% of the fence height and are 5 cm tall and 4 cm thick. Each rail
        // stops 5 cm from a post centre, just past the post's 4.5 cm half-width, and its
        // half-length never drops below 4 cm.
        for (level in listOf(fenceHeight * 0.35f, fenceHeight * 0.9f)) {
            faces.addAll(
                orientedFaces(
                    cx = cx,
                    cy = cy,
                    ux = ux,
                    uy = uy,
                    nx = nx,
                    ny = ny,
                    halfLength = (length / 2f - 0.05f).coerceAtLeast(0.04f),
                    halfThickness = 0.02f,
                    y0 = level - 0.025f,
                    y1 = level + 0.025f,
                    color = FenceRail,
                ),
            )
        }
    }
    return faces
}

/**
 * Builds a box aligned with the direction (ux, uy) instead of the axes. It expects u and n to be
 * unit length and perpendicular, as parcelFaces supplies them. It returns two long sides, two ends
 * and a top, but no bottom.
 */
private fun orientedFaces(
    cx: Float,
    cy: Float,
    ux: Float,
    uy: Float,
    nx: Float,
    ny: Float,
    halfLength: Float,
    halfThickness: Float,
    y0: Float,
    y1: Float,
    color: Color,
): List<Face> {
    // Maps local (along, side, height) to scene coordinates, with plan y going to scene z.
    fun p(along: Float, side: Float, y: Float) = V3(
        x = cx + ux * along + nx * side,
        y = y,
        z = cy + uy * along + ny * side,
    )
    // The a and b corners lie on the +side face and c and d on the −side face. A suffix of 0 means
    // y0 and 1 means y1.
    val a0 = p(-halfLength, halfThickness, y0)
    val b0 = p(halfLength, halfThickness, y0)
    val b1 = p(halfLength, halfThickness, y1)
    val a1 = p(-halfLength, halfThickness, y1)
    val c0 = p(-halfLength, -halfThickness, y0)
    val d0 = p(halfLength, -halfThickness, y0)
    val d1 = p(halfLength, -halfThickness, y1)
    val c1 = p(-halfLength, -halfThickness, y1)
    return listOf(
        Face(a0, b0, b1, a1, color),
        Face(d0, c0, c1, d1, color),
        Face(c0, a0, a1, c1, color),
        Face(b0, d0, d1, b1, color),
        Face(a1, b1, d1, c1, color),
    )
}

private fun buildFaces(
    walls: List<SiteWall>,
    bounds: List<SiteBound>,
    symbols: List<SiteSymbol>,
): List<Face> {
    // Walls and bounds shorter than 5 cm are ignored. If none remain, the result is empty and
    // symbols are not drawn either.
    val activeWalls = walls.filter { it.lengthMeters() >= 0.05f }
    val activeBounds = bounds.filter { it.lengthMeters() >= 0.05f }
    if (activeWalls.isEmpty() && activeBounds.isEmpty()) return emptyList()
    val faces = mutableListOf<Face>()
    // The floor extent covers only kept wall and bound endpoints, not symbols. The infinite start
    // values are always replaced, because at least one element remains.
    var minX = Float.POSITIVE_INFINITY
    var minZ = Float.POSITIVE_INFINITY
    var maxX = Float.NEGATIVE_INFINITY
    var maxZ = Float.NEGATIVE_INFINITY

    fun include(x: Float, z: Float) {
        minX = min(minX, x)
        maxX = max(maxX, x)
        minZ = min(minZ, z)
        maxZ = max(maxZ, z)
    }

    for (wall in activeWalls) {
        include(wall.x1, wall.y1)
        include(wall.x2, wall.y2)

        // Each band becomes a single vertical quad with no thickness.
        for (seg in wallBands(wall, symbols)) {
            faces += Face(
                V3(seg.x1, seg.y0, seg.z1),
                V3(seg.x2, seg.y0, seg.z2),
                V3(seg.x2, seg.y1, seg.z2),
                V3(seg.x1, seg.y1, seg.z1),
                Color(0xFFF3EFE6),
            )
        }
    }

    for (bound in activeBounds) {
        include(bound.x1, bound.y1)
        include(bound.x2, bound.y2)
        faces += parcelFaces(bound)
    }

    // The floor slab lies at height 0 and reaches 15 cm past the extent on every side.
    val pad = 0.15f
    faces += Face(
        V3(minX - pad, 0f, minZ - pad),
        V3(maxX + pad, 0f, minZ - pad),
        V3(maxX + pad, 0f, maxZ + pad),
        V3(minX - pad, 0f, maxZ + pad),
        Color(0xFFE4EEEF),
    )

    for (symbol in symbols) {
        if (symbol.kind == SiteSymbolKind.AC_OUTDOOR) {
            faces += outdoorCompressorFaces(symbol)
            continue
        }
        // The marker box spans from 8 cm below the placed height, but no lower than 2 cm, to 4 cm
        // above it. For h = 1.2 that is 1.12 to 1.24. For h = 0 it is 0.02 to 0.04.
        val h = symbol.placedHeightMeters()
        val base = if (symbol.layer == SiteLayer.EXISTING) Color(0xFF8AA0A4) else Color(0xFFE09B3D)
        // The size is clamped before scaling. A 2 m wide symbol becomes 1.8 × 0.45 = 0.81 m, and
        // depth is clamped between 0.12 and 1.2 m the same way.
        val w = max(symbol.widthMeters, 0.12f).coerceAtMost(1.8f) * 0.45f
        val d = max(symbol.resolvedDepthMeters(), 0.12f).coerceAtMost(1.2f) * 0.45f
        val top = h + 0.04f
        val y0 = (h - 0.08f).coerceAtLeast(0.02f)
        faces += boxFaces(symbol.x, symbol.y, y0, top, w, d, base)
    }
    return faces
}

/**
 * Splits a wall along t, from 0 to 1, into solid spans and gaps for openings. Solid spans reach
 * full height, and gaps get only a lintel.
 */
private fun wallBands(wall: SiteWall, symbols: List<SiteSymbol>): List<Band> {
    // The length is floored at 5 cm so turning an opening width into t never divides by a value
    // near zero.
    val len = wall.lengthMeters().coerceAtLeast(0.05f)
    val gaps = symbols
        .mapNotNull { s ->
            if (!s.isOpening()) return@mapNotNull null
            // An opening tied to another wall is skipped. An untied one, with a blank wallId,
            // counts only within 0.35 m of this segment. One tied to this wall skips the distance
            // check.
            if (s.wallId.isNotBlank() && s.wallId != wall.id) return@mapNotNull null
            val t = projectT(wall, s.x, s.y)
            val tol = 0.35f
            if (s.wallId != wall.id && distToWall(wall, s.x, s.y) > tol) return@mapNotNull null
            // half is half the opening width in t, with openings at least 0.4 m wide. On a 4 m
            // wall, a 0.9 m door at t = 0.5 gives half = 0.1125 and a gap from 0.3875 to 0.6125.
            val half = (s.widthMeters.coerceAtLeast(0.4f) / 2f) / len
            (t - half).coerceIn(0f, 1f) to (t + half).coerceIn(0f, 1f)
        }
        .filter { it.second - it.first > 0.02f }
        .sortedBy { it.first }

    // The cursor tracks the furthest t covered so far, which merges overlapping gaps. Solid pieces
    // of 0.01 or less are skipped, and no tail is added once the cursor reaches 0.99.
    val solid = mutableListOf<Pair<Float, Float>>()
    var cursor = 0f
    for ((g0, g1) in gaps) {
        if (g0 > cursor + 0.01f) solid.add(cursor to g0)
        cursor = max(cursor, g1)
    }
    if (cursor < 0.99f) solid.add(cursor to 1f)

    val out = mutableListOf<Band>()
    fun piece(t0: Float, t1: Float, y0: Float, y1: Float) {
        out += Band(
            wall.x1 + (wall.x2 - wall.x1) * t0, wall.y1 + (wall.y2 - wall.y1) * t0,
            wall.x1 + (wall.x2 - wall.x1) * t1, wall.y1 + (wall.y2 - wall.y1) * t1,
            y0, y1,
        )
    }
    // Tramos macizos hasta el techo; sobre cada hueco solo el dintel.
    for ((t0, t1) in solid) piece(t0, t1, 0f, WALL_HEIGHT)
    // Lintels use the unmerged gaps, so overlapping openings give overlapping lintel quads from
    // 2.1 m up to WALL_HEIGHT.
    for ((t0, t1) in gaps) piece(t0, t1, 2.1f, WALL_HEIGHT)
    return out
}

/**
 * A symbol counts as an opening if either its trade or its category is OPENING.
 */
private fun SiteSymbol.isOpening(): Boolean =
    kind.trade == SiteTrade.OPENING || kind.category == SiteSymbolCategory.OPENING

/**
 * Builds a fixed 0.82 × 0.32 m unit from 1.78 to 2.36 m high. It ignores the symbol's size and
 * placed height.
 */
private fun outdoorCompressorFaces(symbol: SiteSymbol): List<Face> {
    val shell = if (symbol.layer == SiteLayer.EXISTING) {
        Color(0xFF8AA0A4)
    } else {
        Color(0xFFE4E2DC)
    }
    val w = 0.82f
    val d = 0.32f
    val y0 = 1.78f
    val y1 = 2.36f
    val fanSize = 0.42f
    val fanY = (y0 + y1) / 2f
    return buildList {
        addAll(boxFaces(symbol.x, symbol.y, y0, y1, w, d, shell))
        // The fan panel sits 1.2 cm in front of the +z face so it is not coplanar with that face
        // in the depth sort.
        add(
            Face(
                V3(symbol.x - fanSize / 2f, fanY - fanSize / 2f, symbol.y + d / 2f + 0.012f),
                V3(symbol.x + fanSize / 2f, fanY - fanSize / 2f, symbol.y + d / 2f + 0.012f),
                V3(symbol.x + fanSize / 2f, fanY + fanSize / 2f, symbol.y + d / 2f + 0.012f),
                V3(symbol.x - fanSize / 2f, fanY + fanSize / 2f, symbol.y + d / 2f + 0.012f),
                Color(0xFF2C3338),
            ),
        )
        // Two brackets hang 14 cm below the unit, 26 cm each side of its centre.
        addAll(boxFaces(symbol.x - 0.26f, symbol.y, y0 - 0.14f, y0, 0.06f, 0.24f, Color(0xFF4E565C)))
        addAll(boxFaces(symbol.x + 0.26f, symbol.y, y0 - 0.14f, y0, 0.06f, 0.24f, Color(0xFF4E565C)))
        // Two copper-coloured pipe stubs sit on the unit's side face.
        addAll(boxFaces(symbol.x - 0.10f, symbol.y, y0 + 0.05f, y0 + 0.09f, 0.04f, 0.20f, Color(0xFFC47A45)))
        addAll(boxFaces(symbol.x + 0.08f, symbol.y, y0 + 0.05f, y0 + 0.09f, 0.04f, 0.20f, Color(0xFFC47A45)))
    }
}

/**
 * Builds an axis-aligned box centred at (x, z), where w and d are full widths, unlike the half
 * sizes used by orientedFaces. It returns a top and four sides, with no bottom.
 */
private fun boxFaces(
    x: Float,
    z: Float,
    y0: Float,
    y1: Float,
    w: Float,
    d: Float,
    color: Color,
): List<Face> {
    val x0 = x - w / 2f
    val x1 = x + w / 2f
    val z0 = z - d / 2f
    val z1 = z + d / 2f
    return listOf(
        Face(V3(x0, y1, z0), V3(x1, y1, z0), V3(x1, y1, z1), V3(x0, y1, z1), color),
        Face(V3(x0, y0, z0), V3(x1, y0, z0), V3(x1, y1, z0), V3(x0, y1, z0), color),
        Face(V3(x1, y0, z1), V3(x0, y0, z1), V3(x0, y1, z1), V3(x1, y1, z1), color),
        Face(V3(x0, y0, z1), V3(x0, y0, z0), V3(x0, y1, z0), V3(x0, y1, z1), color),
        Face(V3(x1, y0, z0), V3(x1, y0, z1), V3(x1, y1, z1), V3(x1, y1, z0), color),
    )
}

/**
 * Each cable run becomes up to three segments: a horizontal one at trunk height, and vertical
 * drops from end heights h1 and h2. A light at 2.5 m wired to a switch at 1.1 m on a 2.5 m trunk
 * gives the horizontal run plus one drop at the switch end.
 */
private fun buildRuns(circuits: List<SiteCircuit>, symbols: List<SiteSymbol>): List<RunSeg> {
    val segs = mutableListOf<RunSeg>()
    for (circuit in circuits) {
        // The when covers every circuit kind, so a new kind will not compile until it is given a
        // colour.
        val color = when (circuit.kind) {
            SiteCircuitKind.LIGHTING -> Color(0xFFE09B3D)
            SiteCircuitKind.POWER -> Color(0xFF1A8A8C)
            SiteCircuitKind.SIGNAL -> Color(0xFF8D6BC4)
            SiteCircuitKind.REFRIGERANT -> Color(0xFFB87333)
            SiteCircuitKind.GAS_TAP -> Color(0xFFD4A017)
            SiteCircuitKind.GAS -> Color(0xFFC47B12)
            SiteCircuitKind.CONDENSATE -> Color(0xFF7A8B99)
            SiteCircuitKind.WATER_COLD -> Color(0xFF2F6F8F)
            SiteCircuitKind.WATER_HOT -> Color(0xFFC45A3B)
            SiteCircuitKind.WATER_WASTE -> Color(0xFF6E6256)
            SiteCircuitKind.IRRIGATION -> Color(0xFF3D8B6E)
        }
        for (run in circuit.cableRuns(symbols)) {
            val a = V3(run.x1, run.trunk, run.y1)
            val b = V3(run.x2, run.trunk, run.y2)
            // Horizontal pieces of 2 cm or less in plan are skipped, and drops are skipped when
            // the height difference is 5 cm or less.
            if (hypot((run.x2 - run.x1).toDouble(), (run.y2 - run.y1).toDouble()) > 0.02) {
                segs += RunSeg(a, b, color)
            }
            if (abs(run.trunk - run.h1) > 0.05f) {
                segs += RunSeg(V3(run.x1, run.h1, run.y1), a, color)
            }
            if (abs(run.trunk - run.h2) > 0.05f) {
                segs += RunSeg(V3(run.x2, run.h2, run.y2), b, color)
            }
        }
    }
    return segs
}

/**
 * The target is the plain mean of all wall and bound endpoints and symbol positions. Shared
 * corners count once per element, and walls that buildFaces drops still count. Its height is fixed
 * at 1.1 m, and an empty scene centres on the origin.
 */
private fun sceneTarget(
    walls: List<SiteWall>,
    bounds: List<SiteBound>,
    symbols: List<SiteSymbol>,
): V3 {
    var sx = 0f
    var sz = 0f
    var n = 0
    for (wall in walls) {
        sx += wall.x1 + wall.x2
        sz += wall.y1 + wall.y2
        n += 2
    }
    for (bound in bounds) {
        sx += bound.x1 + bound.x2
        sz += bound.y1 + bound.y2
        n += 2
    }
    for (s in symbols) {
        sx += s.x
        sz += s.y
        n++
    }
    if (n == 0) return V3(0f, 1.1f, 0f)
    return V3(sx / n, 1.1f, sz / n)
}

/**
 * reach is the largest plan distance from the target, at least 1.5 m. Reach 4 gives 4 × 2.6 + 2.5
 * = 12.9, and the minimum reach gives 6.4.
 */
private fun fitDistance(
    walls: List<SiteWall>,
    bounds: List<SiteBound>,
    symbols: List<SiteSymbol>,
): Float {
    val c = sceneTarget(walls, bounds, symbols)
    var reach = 1.5f
    for (wall in walls) {
        for (v in listOf(V3(wall.x1, 0f, wall.y1), V3(wall.x2, 0f, wall.y2))) {
            reach = max(reach, hypot(v.x - c.x, v.z - c.z))
        }
    }
    for (bound in bounds) {
        for (v in listOf(V3(bound.x1, 0f, bound.y1), V3(bound.x2, 0f, bound.y2))) {
            reach = max(reach, hypot(v.x - c.x, v.z - c.z))
        }
    }
    for (s in symbols) {
        reach = max(reach, hypot(s.x - c.x, s.y - c.z))
    }
    return reach * 2.6f + 2.5f
}

/**
 * Spherical placement: yaw turns around the vertical axis, with 0 on the +z side, and pitch raises
 * the camera.
 */
private fun cameraAt(target: V3, yaw: Float, pitch: Float, distance: Float): V3 {
    val cp = cos(pitch)
    return V3(
        x = target.x + distance * cp * sin(yaw),
        y = target.y + distance * sin(pitch),
        z = target.z + distance * cp * cos(yaw),
    )
}

/**
 * depth is the distance along forward. Points closer than 0.12 return null. Screen y is flipped
 * because screen y grows downward, and depth is kept for sorting.
 */
private fun project(
    p: V3,
    cam: V3,
    right: V3,
    up: V3,
    forward: V3,
    focal: Float,
    viewW: Float,
    viewH: Float,
): ScreenPt? {
    val v = p - cam
    val depth = dot(v, forward)
    if (depth < 0.12f) return null
    val sx = viewW / 2f + dot(v, right) / depth * focal
    val sy = viewH / 2f - dot(v, up) / depth * focal
    return ScreenPt(sx, sy, depth)
}

private fun cross(u: V3, v: V3) = V3(
    u.y * v.z - u.z * v.y,
    u.z * v.x - u.x * v.z,
    u.x * v.y - u.y * v.x,
)

private fun dot(u: V3, v: V3): Float = u.x * v.x + u.y * v.y + u.z * v.z

/**
 * Nested hypot computes the 3D length in double precision.
 */
private fun lengthOf(u: V3): Float =
    hypot(u.x.toDouble(), hypot(u.y.toDouble(), u.z.toDouble())).toFloat()

private fun normalize(u: V3): V3 {
    val len = lengthOf(u)
    // A near-zero vector returns world up instead of dividing by about zero.
    if (len < 1e-6f) return V3(0f, 1f, 0f)
    return u * (1f / len)
}

/**
 * WALL_HEIGHT tops both solid wall spans and lintels. The lintel bottom of 2.1 m is set in
 * wallBands.
 */
private const val WALL_HEIGHT = 2.5f
private const val FENCE_HEIGHT = 1.2f

/**
 * Returns t for the closest point on the segment, clamped to 0..1, and 0 for a zero-length wall.
 * For wall (0,0)-(4,0) and point (1, 0.3), t is 0.25.
 */
private fun projectT(wall: SiteWall, x: Float, y: Float): Float {
    val ax = wall.x2 - wall.x1
    val ay = wall.y2 - wall.y1
    val len2 = ax * ax + ay * ay
    if (len2 < 1e-8f) return 0f
    return (((x - wall.x1) * ax + (y - wall.y1) * ay) / len2).coerceIn(0f, 1f)
}

/**
 * Measures the distance to the clamped closest point, so to the segment and not the infinite line.
 * For (1, 0.3) on that wall it is 0.3.
 */
private fun distToWall(wall: SiteWall, x: Float, y: Float): Float {
    val t = projectT(wall, x, y)
    val px = wall.x1 + (wall.x2 - wall.x1) * t
    val py = wall.y1 + (wall.y2 - wall.y1) * t
    return hypot(x - px, y - py)
}
