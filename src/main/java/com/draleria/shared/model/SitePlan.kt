/*
 * Models a site plan made of walls, boundaries, labels, symbols and circuits, and converts it to
 * and from the nested maps and lists that Firestore stores. Small helpers classify circuit and
 * symbol kinds. Stair-well and railing parameters are packed into a symbol's free-text note as
 * colon-separated fields, with metres rounded to millimetres. Reading tolerates missing or
 * mistyped fields by falling back to defaults and drops malformed entries, so a write followed by
 * a read can change or lose objects.
 */
package com.draleria.shared.model

import kotlin.math.absoluteValue

/**
 * Default values match the fallbacks sitePlanFromFirestore uses when the stored map lacks them:
 * version 2 and a 0.5 m grid.
 */
data class SitePlan(
    val version: Int = 2,
    val gridMeters: Float = 0.5f,
    val walls: List<SiteWall> = emptyList(),
    val bounds: List<SiteBound> = emptyList(),
    val labels: List<SiteLabel> = emptyList(),
    val symbols: List<SiteSymbol> = emptyList(),
    val circuits: List<SiteCircuit> = emptyList()
) {
    /**
     * Looks only at the five lists, so a plan with a non-default version or grid but no objects
     * still counts as empty.
     */
    val isEmpty: Boolean
        get() = walls.isEmpty() && bounds.isEmpty() && labels.isEmpty() && symbols.isEmpty() && circuits.isEmpty()

    /**
     * Each wall's length is widened to Double before summing, so the total is accumulated in
     * double precision.
     */
    fun totalWallMeters(): Double = walls.sumOf { it.lengthMeters().toDouble() }
}

/**
 * Only the eight listed kinds are pipe traces; every other kind returns false.
 */
fun SiteCircuitKind.isPipeTrace(): Boolean = when (this) {
    SiteCircuitKind.REFRIGERANT,
    SiteCircuitKind.GAS_TAP,
    SiteCircuitKind.GAS,
    SiteCircuitKind.CONDENSATE,
    SiteCircuitKind.WATER_COLD,
    SiteCircuitKind.WATER_HOT,
    SiteCircuitKind.WATER_WASTE,
    SiteCircuitKind.IRRIGATION,
    -> true
    else -> false
}

/**
 * Longitud de tronco (en metros) asociada a cada tipo de trazado de tubería.
 */
fun SiteCircuitKind.pipeTrunkMeters(): Float = when (this) {
    // Refrigerant gets the longest trunk. Any kind not listed here falls to 0.08 m, including
    // kinds for which isPipeTrace is false.
    SiteCircuitKind.REFRIGERANT -> 2.2f
    SiteCircuitKind.GAS_TAP, SiteCircuitKind.GAS -> 0.3f
    SiteCircuitKind.WATER_COLD, SiteCircuitKind.WATER_HOT -> 0.3f
    SiteCircuitKind.IRRIGATION -> 0.15f
    else -> 0.08f
}

/**
 * Covers both single and double swing doors.
 */
val SiteSymbolKind.isSwingDoor: Boolean get() = this == SiteSymbolKind.DOOR || this == SiteSymbolKind.DOOR_DOUBLE

/**
 * Un símbolo ocupa sitio cuando tiene una huella bien definida: un tabique (y
 * todo lo que cuelga de él) o un sólido libre (piscina, jardín, jardinera,
 * hueco de escalera).
 */
fun SiteSymbolKind.hasWallFootprint(): Boolean = defaultDepthMeters >= 0.15f && snapsToWall

/**
 * Requires !snapsToWall, while hasWallFootprint requires snapsToWall, so no kind can have both
 * footprints. Besides that, the depth must be at least 0.15 m and the kind must be one of the four
 * named here.
 */
fun SiteSymbolKind.hasFreeAreaFootprint(): Boolean =
    !snapsToWall && defaultDepthMeters >= 0.15f &&
        (this == SiteSymbolKind.LAWN || this == SiteSymbolKind.POOL ||
            this == SiteSymbolKind.PLANTER || this == SiteSymbolKind.STAIR_WELL)

/**
 * Rounds half away from zero to whole millimetres, then prints metres with exactly three decimals.
 * For example, 2.7 gives 2700 and "2.700", and 0.28 gives 280 and "0.280".
 */
private fun noteMeters(v: Float): String {
    val mm = (v * 1000f + if (v >= 0f) 0.5f else -0.5f).toInt()
    return "${mm / 1000}.${(mm % 1000).absoluteValue.toString().padStart(3, '0')}"
}

/**
 * Serialización legible en `note`:
 * `escalera:tipo:alturaPiso:huella:maxContrahuella:salida:acceso:ancho` con
 * medidas en metros. Una nota que no sea de escalera degrada a la escalera
 * estándar y cada campo ilegible toma su valor por defecto.
 */
fun stairWellNote(spec: StairWellSpec): String =
    "escalera:${spec.type.storage}:${noteMeters(spec.floorHeightM)}:${noteMeters(spec.treadM)}:" +
        "${noteMeters(spec.maxRiserM)}:${spec.startSide.storage}:${spec.access.storage}:${noteMeters(spec.flightWidthM)}"

/**
 * Returns null for any symbol that is not a stair well. Numeric fields accept a comma as decimal
 * separator, and unreadable ones fall back to 2.7, 0.28, 0.185 and 1.0 m. Enum fields pass
 * possibly null text to fromStorage.
 */
fun SiteSymbol.stairWellSpec(): StairWellSpec? {
    if (kind != SiteSymbolKind.STAIR_WELL) return null
    val parts = note.split(':')
    // split always yields at least one element, so an empty note becomes [""], fails the tag check
    // and returns the standard spec.
    if (parts.isEmpty() || parts[0] != "escalera") return StairWellSpec()
    return StairWellSpec(
        type = StairWellType.fromStorage(parts.getOrNull(1)),
        floorHeightM = parts.getOrNull(2)?.replace(',', '.')?.toFloatOrNull() ?: 2.7f,
        treadM = parts.getOrNull(3)?.replace(',', '.')?.toFloatOrNull() ?: 0.28f,
        maxRiserM = parts.getOrNull(4)?.replace(',', '.')?.toFloatOrNull() ?: 0.185f,
        startSide = StairStartSide.fromStorage(parts.getOrNull(5)),
        access = StairAccess.fromStorage(parts.getOrNull(6)),
        flightWidthM = parts.getOrNull(7)?.replace(',', '.')?.toFloatOrNull() ?: 1.0f,
    )
}

/**
 * Same millimetre formatting as the stair note, so railingSpec parses back the rounded values.
 */
fun railingNote(spec: RailingSpec): String =
    "barandilla:${noteMeters(spec.heightM)}:${noteMeters(spec.barSpacingM)}"

/**
 * Mirrors stairWellSpec. Non-railing symbols give null, a note without the "barandilla" tag gives
 * the default spec, and bad fields fall back to 1.0 m height and 0.12 m bar spacing.
 */
fun SiteSymbol.railingSpec(): RailingSpec? {
    if (kind != SiteSymbolKind.RAILING) return null
    val parts = note.split(':')
    if (parts.isEmpty() || parts[0] != "barandilla") return RailingSpec()
    return RailingSpec(
        heightM = parts.getOrNull(1)?.replace(',', '.')?.toFloatOrNull() ?: 1.0f,
        barSpacingM = parts.getOrNull(2)?.replace(',', '.')?.toFloatOrNull() ?: 0.12f,
    )
}

/**
 * Every Float is widened to Double, enums are written as their storage strings, and label text and
 * notes are trimmed. The keys must stay identical to those read in sitePlanFromFirestore.
 */
fun SitePlan.toFirestoreMap(): Map<String, Any?> = mapOf(
    "version" to version,
    "gridMeters" to gridMeters.toDouble(),
    "walls" to walls.map {
        // Roles and fence kinds are written as plain strings. A blank one is replaced by a default
        // when read back.
        mapOf("id" to it.id, "x1" to it.x1.toDouble(), "y1" to it.y1.toDouble(), "x2" to it.x2.toDouble(), "y2" to it.y2.toDouble(), "role" to it.role, "bulgeM" to it.bulgeM.toDouble())
    },
    "bounds" to bounds.map {
        mapOf("id" to it.id, "x1" to it.x1.toDouble(), "y1" to it.y1.toDouble(), "x2" to it.x2.toDouble(), "y2" to it.y2.toDouble(), "layer" to it.layer, "heightM" to it.heightM.toDouble(), "fenceKind" to it.fenceKind)
    },
    "labels" to labels.map {
        mapOf("id" to it.id, "x" to it.x.toDouble(), "y" to it.y.toDouble(), "text" to it.text.trim())
    },
    "symbols" to symbols.map {
        mapOf("id" to it.id, "kind" to it.kind.storage, "layer" to it.layer.storage, "x" to it.x.toDouble(), "y" to it.y.toDouble(), "rotationDeg" to it.rotationDeg.toDouble(), "widthMeters" to it.widthMeters.toDouble(), "depthMeters" to it.depthMeters.toDouble(), "wallId" to it.wallId, "doorHinge" to it.doorHinge.storage, "doorSwing" to it.doorSwing.storage, "note" to it.note.trim(), "mountHeightMeters" to it.mountHeightMeters.toDouble())
    },
    "circuits" to circuits.map { circuit ->
        mapOf("id" to circuit.id, "kind" to circuit.kind.storage, "sectionMm2" to circuit.sectionMm2.toDouble(), "note" to circuit.note.trim(), "points" to circuit.points.map { mapOf("x" to it.x.toDouble(), "y" to it.y.toDouble()) })
    },
)

/**
 * Anything that is not a map yields an empty plan. Numbers are accepted as any Number subtype,
 * list items that are not maps are skipped, and missing coordinates become 0.
 */
fun sitePlanFromFirestore(raw: Any?): SitePlan {
    val map = raw as? Map<*, *> ?: return SitePlan()
    return SitePlan(
        version = (map["version"] as? Number)?.toInt() ?: 2,
        gridMeters = (map["gridMeters"] as? Number)?.toFloat()?.takeIf { it > 0f } ?: 0.5f,
        walls = (map["walls"] as? List<*>)?.mapNotNull { item ->
            val w = item as? Map<*, *> ?: return@mapNotNull null
            // An id that is missing becomes an empty string rather than dropping the wall, so
            // several walls can share the empty id.
            SiteWall(
                id = w["id"]?.toString().orEmpty(),
                x1 = (w["x1"] as? Number)?.toFloat() ?: 0f,
                y1 = (w["y1"] as? Number)?.toFloat() ?: 0f,
                x2 = (w["x2"] as? Number)?.toFloat() ?: 0f,
                y2 = (w["y2"] as? Number)?.toFloat() ?: 0f,
                role = w["role"]?.toString()?.takeIf(String::isNotBlank) ?: "maestra",
                bulgeM = (w["bulgeM"] as? Number)?.toFloat() ?: 0f,
            )
        } ?: emptyList(),
        bounds = (map["bounds"] as? List<*>)?.mapNotNull { item ->
            val b = item as? Map<*, *> ?: return@mapNotNull null
            SiteBound(
                id = b["id"]?.toString().orEmpty(),
                x1 = (b["x1"] as? Number)?.toFloat() ?: 0f,
                y1 = (b["y1"] as? Number)?.toFloat() ?: 0f,
                x2 = (b["x2"] as? Number)?.toFloat() ?: 0f,
                y2 = (b["y2"] as? Number)?.toFloat() ?: 0f,
                layer = b["layer"]?.toString()?.takeIf(String::isNotBlank) ?: "proposed",
                heightM = (b["heightM"] as? Number)?.toFloat() ?: 0f,
                fenceKind = b["fenceKind"]?.toString()?.takeIf(String::isNotBlank) ?: "tela",
            )
        } ?: emptyList(),
        labels = (map["labels"] as? List<*>)?.mapNotNull { item ->
            val l = item as? Map<*, *> ?: return@mapNotNull null
            SiteLabel(
                id = l["id"]?.toString().orEmpty(),
                x = (l["x"] as? Number)?.toFloat() ?: 0f,
                y = (l["y"] as? Number)?.toFloat() ?: 0f,
                text = l["text"]?.toString().orEmpty(),
            )
        } ?: emptyList(),
        symbols = (map["symbols"] as? List<*>)?.mapNotNull { item ->
            val s = item as? Map<*, *> ?: return@mapNotNull null
            // The kind is parsed first because the width and depth fallbacks come from it.
            val kind = SiteSymbolKind.fromStorage(s["kind"]?.toString())
            // Stored widths or depths that are missing, zero or negative are replaced by the
            // kind's defaults. mountHeightMeters instead falls to 0.
            SiteSymbol(
                id = s["id"]?.toString().orEmpty(),
                kind = kind,
                layer = SiteLayer.fromStorage(s["layer"]?.toString()),
                x = (s["x"] as? Number)?.toFloat() ?: 0f,
                y = (s["y"] as? Number)?.toFloat() ?: 0f,
                rotationDeg = (s["rotationDeg"] as? Number)?.toFloat() ?: 0f,
                widthMeters = (s["widthMeters"] as? Number)?.toFloat()?.takeIf { it > 0f } ?: kind.defaultWidthMeters,
                depthMeters = (s["depthMeters"] as? Number)?.toFloat()?.takeIf { it > 0f } ?: kind.defaultDepthMeters,
                wallId = s["wallId"]?.toString().orEmpty(),
                doorHinge = DoorHinge.fromStorage(s["doorHinge"]?.toString()),
                doorSwing = DoorSwing.fromStorage(s["doorSwing"]?.toString()),
                note = s["note"]?.toString().orEmpty(),
                mountHeightMeters = (s["mountHeightMeters"] as? Number)?.toFloat() ?: 0f,
            )
        } ?: emptyList(),
        circuits = (map["circuits"] as? List<*>)?.mapNotNull { item ->
            val c = item as? Map<*, *> ?: return@mapNotNull null
            // Point entries that are not maps are dropped before the count check. A circuit stored
            // with two points, one of them malformed, is therefore discarded.
            val points = (c["points"] as? List<*>)?.mapNotNull { p ->
                val pm = p as? Map<*, *> ?: return@mapNotNull null
                SiteCircuitPoint(
                    x = (pm["x"] as? Number)?.toFloat() ?: 0f,
                    y = (pm["y"] as? Number)?.toFloat() ?: 0f,
                )
            } ?: emptyList()
            // Un circuito necesita al menos dos puntos para trazarse.
            if (points.size < 2) return@mapNotNull null
            // A missing cross-section loads as 0, and the kind goes through fromStorage even when
            // it is absent.
            SiteCircuit(
                id = c["id"]?.toString().orEmpty(),
                kind = SiteCircuitKind.fromStorage(c["kind"]?.toString()),
                points = points,
                sectionMm2 = (c["sectionMm2"] as? Number)?.toFloat() ?: 0f,
                note = c["note"]?.toString().orEmpty(),
            )
        } ?: emptyList(),
    )
}
