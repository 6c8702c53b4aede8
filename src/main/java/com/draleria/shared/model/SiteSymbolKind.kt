/*
 * Defines the catalogue of symbols that can be placed on the site-measurement plan, each with a
 * persisted storage key, a display label, a short code, a trade and a category, plus cable metres
 * per device, a mechanism-box flag, wall snapping and a default footprint in metres. The constants
 * are declared in one block per trade, and that declaration order is also the palette order. The
 * companion turns stored strings back into kinds, falling back to SOCKET for anything unmatched,
 * and filters the list by trade. Every constructor parameter after needsMechanismBox has a
 * default. An entry that omits them gets a width of 0.8 m, a depth of 0, no wall snap and no width
 * prompt.
 */
package com.draleria.shared.model

/**
 * Symbol dictionary of the site-measurement canvas, grouped by trade (gremio).
 * Every kind carries its trade, category and a default footprint so it can be
 * sized in metres on the plan.
 */
enum class SiteSymbolKind(
    val storage: String,
    val label: String,
    val shortCode: String,
    val trade: SiteTrade,
    val category: SiteSymbolCategory,
    /** Typical run of standard cable metres for this device from its circuit. */
    val cableMetersEach: Float,
    /** Whether the device mounts into a flush mechanism box. */
    val needsMechanismBox: Boolean,
    /** Whether the symbol snaps to the host wall. */
    val snapsToWall: Boolean = false,
    /** Default footprint width in metres. */
    val defaultWidthMeters: Float = 0.8f,
    /** Default footprint depth in metres (0 = linear/point feature). */
    val defaultDepthMeters: Float = 0f,
    /** Asks for the real width before the default is used. */
    val asksWidthOnPlace: Boolean = false,
) {
    // ——— Openings ———
    DOOR("door", "Puerta", "Pta", SiteTrade.OPENING, SiteSymbolCategory.OPENING, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.8f),
    /**
     * Like every opening, this passes 0 cable metres and leaves depth at 0, so it is a width-only
     * span on its host wall: 1.4 m here, against 0.8 m for the single door above.
     */
    DOOR_DOUBLE("door_double", "Puerta doble", "Pta2", SiteTrade.OPENING, SiteSymbolCategory.OPENING, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 1.4f),
    DOOR_SLIDING("door_sliding", "Puerta corredera", "Corr", SiteTrade.OPENING, SiteSymbolCategory.OPENING, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 1.0f),
    /**
     * The window's 1.2 m default sits between the door and the 1.8 m balcony door, and all three
     * are spans that snap to a wall.
     */
    WINDOW("window", "Ventana", "Ven", SiteTrade.OPENING, SiteSymbolCategory.OPENING, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 1.2f),
    WINDOW_BALCONY("window_balcony", "Balconera", "Balc", SiteTrade.OPENING, SiteSymbolCategory.OPENING, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 1.8f),
    ARCHWAY("archway", "Paso / arco", "Paso", SiteTrade.OPENING, SiteSymbolCategory.OPENING, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.9f),

    // ——— Electricidad: mecanismos ———
    SWITCH("switch", "Interruptor", "Int", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 8f, needsMechanismBox = true, snapsToWall = true),
    /**
     * The double switch takes 10 m of cable against the plain switch's 8 m, and both need a flush
     * mechanism box.
     */
    SWITCH_DOUBLE("switch_double", "Interruptor doble", "Int2", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = true, snapsToWall = true),
    /**
     * At 12 m, the crossover switch has the longest cable run of the switch group.
     */
    SWITCH_CROSS("switch_cross", "Conmutador / cruzamiento", "Conm", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 12f, needsMechanismBox = true, snapsToWall = true),
    DIMMER("dimmer", "Regulador / dimmer", "Dim", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = true, snapsToWall = true),
    /**
     * SOCKET is also the kind that fromStorage returns for null or unknown strings, so a stored
     * symbol whose key no longer matches shows up as a socket.
     */
    SOCKET("socket", "Base enchufe", "Base", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = true, snapsToWall = true),
    SOCKET_WATER("socket_water", "Base estanca", "Est", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 12f, needsMechanismBox = true, snapsToWall = true),
    SOCKET_USB("socket_usb", "Base con USB", "USB", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = true, snapsToWall = true),
    /**
     * At 14 m, this is the longest run of the four socket kinds (10, 12, 10, 14).
     */
    SOCKET_FORCE("socket_force", "Base fuerza / 16A+", "Fza", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 14f, needsMechanismBox = true, snapsToWall = true),
    /**
     * A ceiling point: no mechanism box and no wall snap. It has no width set, so it takes the 0.8
     * m default and a depth of 0.
     */
    LIGHT("light", "Punto de luz", "Luz", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 9f, needsMechanismBox = false, snapsToWall = false),
    SPOT("spot", "Downlight / foco", "Foco", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 7f, needsMechanismBox = false, snapsToWall = false),
    WALL_LIGHT("wall_light", "Aplique pared", "Apl", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 8f, needsMechanismBox = false, snapsToWall = true),
    EMERGENCY_LIGHT("emergency_light", "Luz emergencia", "Emer", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = false, snapsToWall = true),
    /**
     * The storage key "junction" differs from the constant name. Persistence matches only on
     * storage, so the constant can be renamed freely, but changing this string breaks lookups of
     * saved data.
     */
    JUNCTION_BOX("junction", "Caja de registro", "C.reg", SiteTrade.ELECTRICAL, SiteSymbolCategory.BOX, 2f, needsMechanismBox = false, snapsToWall = true),
    /**
     * This entry is the box itself, so it needs no mechanism box and carries 0 cable metres. It is
     * one of the two BOX-category entries that snap to a wall.
     */
    MECHANISM_BOX("mech_box", "Caja mecanismo", "C.mec", SiteTrade.ELECTRICAL, SiteSymbolCategory.BOX, 0f, needsMechanismBox = false, snapsToWall = true),
    /**
     * The floor box does not snap to a wall, unlike the other two boxes, and it adds 4 m of cable.
     */
    FLOOR_BOX("floor_box", "Caja de suelo", "C.sue", SiteTrade.ELECTRICAL, SiteSymbolCategory.BOX, 4f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The panel has a category of its own and 0 cable metres, so a per-device cable total leaves
     * it out.
     */
    PANEL("panel", "Cuadro eléctrico", "Cua", SiteTrade.ELECTRICAL, SiteSymbolCategory.PANEL, 0f, needsMechanismBox = false, snapsToWall = true),
    TV("tv", "Toma TV", "TV", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 14f, needsMechanismBox = true, snapsToWall = true),
    DATA("data", "Toma datos", "RJ", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 14f, needsMechanismBox = true, snapsToWall = true),
    BELL("bell", "Pulsador / timbre", "Tim", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = true, snapsToWall = true),
    /**
     * This entry is electrical but has 0 cable metres and no mechanism box, unlike the bell just
     * above.
     */
    INTERCOM("intercom", "Portero / videoportero", "Por", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 0f, needsMechanismBox = false, snapsToWall = true),
    MOTION_SENSOR("motion", "Detector movimiento", "Det", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 8f, needsMechanismBox = false, snapsToWall = true),
    /**
     * The smoke detector does not snap to a wall, so it can sit anywhere, like the ceiling
     * devices.
     */
    SMOKE_DETECTOR("smoke", "Detector humo", "Humo", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = false, snapsToWall = false),
    EXTRACTOR("extractor", "Extractor", "Ext", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 12f, needsMechanismBox = false, snapsToWall = false),
    CEILING_FAN("ceiling_fan", "Ventilador techo", "Vent", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 10f, needsMechanismBox = false, snapsToWall = false),
    /**
     * This is the first electrical kind with a real footprint (0.35 × 0.18 m). Its 20 m run is the
     * largest cable value in the enum.
     */
    EV_CHARGER("ev_charger", "Cargador VE", "VE", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 20f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.35f, defaultDepthMeters = 0.18f),
    COOKTOP_POINT("cooktop", "Punto vitro / cocina", "Vit", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 16f, needsMechanismBox = false, snapsToWall = false),
    /**
     * It has the same 0.45 × 0.35 m footprint as WATER_HEATER in the plumbing block, but it
     * belongs to the electrical trade and carries 14 m of cable. Its storage key "wh_elec" keeps
     * the two apart.
     */
    WATER_HEATER_ELEC("wh_elec", "Termo eléctrico", "Term", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 14f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.45f, defaultDepthMeters = 0.35f),
    /**
     * This is the last electrical entry. Every electrical kind except the mechanism box, the panel
     * and the intercom has a nonzero cableMetersEach.
     */
    ANTENNA("antenna", "Antena / cabecera", "Ant", SiteTrade.ELECTRICAL, SiteSymbolCategory.MECHANISM, 18f, needsMechanismBox = false, snapsToWall = false),

    // ——— Albañilería ———
    PARTITION("partition", "Tabique / tabiquería", "Tab", SiteTrade.MASONRY, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 0.1f),
    /**
     * No width is given here, so the demolition mark defaults to 0.8 m wide with a depth of 0.
     */
    DEMOLISH("demolish", "Derribo / picado", "Der", SiteTrade.MASONRY, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = false),
    COLUMN("column", "Pilar / columna", "Pil", SiteTrade.MASONRY, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The beam uses a 1.5 m span. The column above has no width, so it takes the 0.8 m default.
     */
    BEAM("beam", "Viga / dintel", "Vig", SiteTrade.MASONRY, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 1.5f),
    STEP("step", "Escalón / peldaño", "Pel", SiteTrade.MASONRY, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = false),
    RAMP("ramp", "Rampa", "Ramp", SiteTrade.MASONRY, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 1.2f),
    /**
     * The niche is the only masonry kind that snaps to a wall.
     */
    NICHE("niche", "Hueco / nicho", "Hue", SiteTrade.MASONRY, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f),
    /**
     * Finishes have a category of their own but use the same bare defaults: 0.8 m wide and 0 deep.
     */
    TILING("tiling", "Alicatado", "Ali", SiteTrade.MASONRY, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),
    FLOORING("flooring", "Solado", "Sol", SiteTrade.MASONRY, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),
    PLASTER("plaster", "Enfoscado", "Enf", SiteTrade.MASONRY, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),
    GYPSUM("gypsum", "Yeso", "Yes", SiteTrade.MASONRY, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),
    WATERPROOF("waterproof", "Impermeabilización pared", "Imp", SiteTrade.MASONRY, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),
    WATERPROOF_FLOOR("waterproof_floor", "Impermeabilización suelo", "ImpS", SiteTrade.MASONRY, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),
    /**
     * Marks form a separate category from structure and finish, and the two marks here are the
     * last masonry entries.
     */
    LEVEL_MARK("level", "Cota / nivel", "Cot", SiteTrade.MASONRY, SiteSymbolCategory.MARK, 0f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The scaffold stays in paletteOrder and resolves through fromStorage, but forTrade drops it,
     * so the masonry trade list never offers it.
     */
    SCAFFOLD("scaffold", "Andamio / acceso", "And", SiteTrade.MASONRY, SiteSymbolCategory.MARK, 0f, needsMechanismBox = false, snapsToWall = false),

    // ——— Pintura ———
    PAINT("paint", "Pintura", "Pin", SiteTrade.PAINT, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),

    // ——— Pladur ———
    FALSE_CEILING("false_ceiling", "Falso techo", "F.tec", SiteTrade.PLADUR, SiteSymbolCategory.FINISH, 0f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The plasterboard wall has a 2.4 × 0.07 m footprint, while the masonry partition sets only a
     * 0.1 m width and stays at a depth of 0.
     */
    PLADUR_WALL("pladur_wall", "Tabique pladur", "P.lad", SiteTrade.PLADUR, SiteSymbolCategory.STRUCTURE, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 2.4f, defaultDepthMeters = 0.07f),

    // ——— Climatización ———
    AC_INDOOR("ac_indoor", "Split interior", "AC-i", SiteTrade.HVAC, SiteSymbolCategory.HVAC_UNIT, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.9f, defaultDepthMeters = 0.22f),
    /**
     * Each HVAC unit that snaps to a wall carries an explicit width and depth. The cassette below
     * is the only square one (0.84 × 0.84 m).
     */
    AC_OUTDOOR("ac_outdoor", "Unidad exterior", "AC-e", SiteTrade.HVAC, SiteSymbolCategory.HVAC_UNIT, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.82f, defaultDepthMeters = 0.34f),
    AC_CASSETTE("ac_cassette", "Cassette techo", "Cass", SiteTrade.HVAC, SiteSymbolCategory.HVAC_UNIT, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 0.84f, defaultDepthMeters = 0.84f),
    /**
     * The short code "Cond" is shared with CONDENSATE below, so short codes cannot identify a
     * kind. Only storage keys are unique, and fromStorage matches on those.
     */
    AC_CONDUCT("ac_duct", "Conducto / plenum", "Cond", SiteTrade.HVAC, SiteSymbolCategory.HVAC_DUCT, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 1.1f, defaultDepthMeters = 0.7f),
    VENT_GRILLE("vent_grille", "Rejilla / difusor", "Rej", SiteTrade.HVAC, SiteSymbolCategory.HVAC_DUCT, 0f, needsMechanismBox = false, snapsToWall = true),
    /**
     * The thermostat is the only HVAC kind with cable metres (6 m) and a mechanism box.
     */
    THERMOSTAT("thermostat", "Termostato", "Termo", SiteTrade.HVAC, SiteSymbolCategory.HVAC_CTRL, 6f, needsMechanismBox = true, snapsToWall = true),
    HEAT_PUMP("heat_pump", "Bomba de calor", "BdC", SiteTrade.HVAC, SiteSymbolCategory.HVAC_UNIT, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.48f),
    RADIATOR("radiator", "Radiador", "Rad", SiteTrade.HVAC, SiteSymbolCategory.HVAC_UNIT, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.8f, defaultDepthMeters = 0.16f),
    /**
     * Underfloor heating sets no size, so it falls back to 0.8 m wide and 0 deep, the same as the
     * vent grille.
     */
    UNDERFLOOR("underfloor", "Suelo radiante", "S.rad", SiteTrade.HVAC, SiteSymbolCategory.HVAC_DUCT, 0f, needsMechanismBox = false, snapsToWall = false),
    FAN_COIL("fan_coil", "Fan-coil", "FC", SiteTrade.HVAC, SiteSymbolCategory.HVAC_UNIT, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 1.05f, defaultDepthMeters = 0.22f),
    BOILER("boiler", "Caldera", "Cald", SiteTrade.HVAC, SiteSymbolCategory.HVAC_UNIT, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.45f, defaultDepthMeters = 0.32f),
    /**
     * The gas point is placed under the HVAC trade, not plumbing, so it appears in forTrade(HVAC).
     */
    GAS_POINT("gas_point", "Toma de gas", "Gas", SiteTrade.HVAC, SiteSymbolCategory.HVAC_CTRL, 0f, needsMechanismBox = false, snapsToWall = true),
    /**
     * The refrigerant line has a width of 2 m and no depth, so it is a linear run.
     */
    FRIDGE_LINE("fridge_line", "Línea frigorífica", "L.fr", SiteTrade.HVAC, SiteSymbolCategory.HVAC_DUCT, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 2f),
    /**
     * This is the last HVAC entry. Its short code duplicates AC_CONDUCT's.
     */
    CONDENSATE("condensate", "Desagüe condensados", "Cond", SiteTrade.HVAC, SiteSymbolCategory.HVAC_DUCT, 0f, needsMechanismBox = false, snapsToWall = false),

    // ——— Fontanería ———
    SINK("sink", "Mueble lavabo", "Lav", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.8f, defaultDepthMeters = 0.45f),
    TOILET("toilet", "Inodoro", "WC", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.38f, defaultDepthMeters = 0.7f),
    BIDET("bidet", "Bidé", "Bid", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.36f, defaultDepthMeters = 0.56f),
    /**
     * The shower tray is square (0.9 × 0.9 m). The bathtub at 1.7 × 0.75 m is the largest plumbing
     * footprint.
     */
    SHOWER("shower", "Ducha / plato", "Duc", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.9f, defaultDepthMeters = 0.9f),
    BATHTUB("bathtub", "Bañera", "Bañ", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 1.7f, defaultDepthMeters = 0.75f),
    /**
     * The washing machine and the dishwasher share the same 0.6 × 0.6 m footprint.
     */
    WASHING_MACHINE("washer", "Lavadora", "Lavd", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.6f),
    DISHWASHER("dishwasher", "Lavavajillas", "Lavj", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.6f),
    WATER_HEATER("water_heater", "Calentador / termo", "Cal", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.45f, defaultDepthMeters = 0.35f),
    /**
     * The valves, drains and pipes that set no size take the 0.8 m default width with a depth of
     * 0.
     */
    SHUTOFF("shutoff", "Llave de paso", "Llave", SiteTrade.PLUMBING, SiteSymbolCategory.PIPE, 0f, needsMechanismBox = false, snapsToWall = true),
    DRAIN("drain", "Sumidero / desagüe", "Sum", SiteTrade.PLUMBING, SiteSymbolCategory.PIPE, 0f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The short code "Col" is shared with CABINET_TALL in the kitchen block.
     */
    MANIFOLD("manifold", "Colector", "Col", SiteTrade.PLUMBING, SiteSymbolCategory.PIPE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.45f, defaultDepthMeters = 0.15f),
    PIPE_HOT("pipe_hot", "Tubería ACS", "ACS", SiteTrade.PLUMBING, SiteSymbolCategory.PIPE, 0f, needsMechanismBox = false, snapsToWall = false),
    PIPE_COLD("pipe_cold", "Tubería AFS", "AFS", SiteTrade.PLUMBING, SiteSymbolCategory.PIPE, 0f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The waste pipe has no wall snap, like the hot and cold pipes above, so all three can be
     * placed freely.
     */
    PIPE_WASTE("pipe_waste", "Desagüe / PVC", "PVC", SiteTrade.PLUMBING, SiteSymbolCategory.PIPE, 0f, needsMechanismBox = false, snapsToWall = false),
    TAP("tap", "Grifo", "Grif", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true),
    /**
     * This is the last plumbing entry. The pressure group is a fixture with a 0.45 × 0.4 m
     * footprint.
     */
    PRESSURE_GROUP("pressure", "Grupo de presión", "G.pr", SiteTrade.PLUMBING, SiteSymbolCategory.FIXTURE, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.45f, defaultDepthMeters = 0.4f),

    // ——— Carpintería / Cocina ———
    CABINET_BASE("cab_base", "Módulo bajo", "Bajo", SiteTrade.KITCHEN, SiteSymbolCategory.KITCHEN, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.6f, asksWidthOnPlace = true),
    CABINET_DRAWERS("cab_drawers", "Módulo de cajones", "Caj", SiteTrade.KITCHEN, SiteSymbolCategory.KITCHEN, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.6f, asksWidthOnPlace = true),
    CABINET_TALL("cab_tall", "Columna", "Col", SiteTrade.KITCHEN, SiteSymbolCategory.KITCHEN, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.6f, asksWidthOnPlace = true),
    /**
     * The wall cabinet is shallower (0.35 m) than the 0.6 m base, drawer and tall modules.
     */
    CABINET_WALL("cab_wall", "Módulo alto", "Alto", SiteTrade.KITCHEN, SiteSymbolCategory.KITCHEN, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.35f, asksWidthOnPlace = true),
    /**
     * The fridge sits in the kitchen trade and category, and it also asks for its width on
     * placement.
     */
    FRIDGE("fridge", "Nevera", "Nev", SiteTrade.KITCHEN, SiteSymbolCategory.KITCHEN, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 0.6f, defaultDepthMeters = 0.6f, asksWidthOnPlace = true),

    // ——— Cerrajería ———
    STAIR_WELL("stair_well", "Hueco de escalera", "Esc", SiteTrade.METALWORK, SiteSymbolCategory.METALWORK, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 2.5f, defaultDepthMeters = 1f),
    /**
     * The railing is the only entry outside the kitchen block that asks for its width. Its depth
     * stays at 0, so it is drawn as a run along a wall.
     */
    RAILING("railing", "Barandilla", "Bar", SiteTrade.METALWORK, SiteSymbolCategory.METALWORK, 0f, needsMechanismBox = false, snapsToWall = true, defaultWidthMeters = 2f, asksWidthOnPlace = true),

    // ——— Jardinería ———
    TREE("tree", "Árbol", "Arb", SiteTrade.GARDEN, SiteSymbolCategory.PLANT, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 3f, defaultDepthMeters = 3f),
    SHRUB("shrub", "Arbusto / seto", "Set", SiteTrade.GARDEN, SiteSymbolCategory.PLANT, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 1.5f, defaultDepthMeters = 0.6f),
    /**
     * The lawn and the pool share a 3 × 2 m default area.
     */
    LAWN("lawn", "Césped / pradera", "Cesp", SiteTrade.GARDEN, SiteSymbolCategory.PLANT, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 3f, defaultDepthMeters = 2f),
    PLANTER("planter", "Jardinera", "Jar", SiteTrade.GARDEN, SiteSymbolCategory.PLANT, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 1f, defaultDepthMeters = 0.4f),
    /**
     * Sprinkler, drip line, tap and drain are irrigation symbols that set no size, so each takes
     * the 0.8 m default width and 0 depth.
     */
    IRRIGATION("irrigation", "Aspersor", "Asp", SiteTrade.GARDEN, SiteSymbolCategory.IRRIGATION, 0f, needsMechanismBox = false, snapsToWall = false),
    DRIP("drip", "Riego por goteo", "Got", SiteTrade.GARDEN, SiteSymbolCategory.IRRIGATION, 0f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The outdoor tap is the only garden entry that snaps to a wall.
     */
    GARDEN_TAP("garden_tap", "Grifo exterior", "G.ex", SiteTrade.GARDEN, SiteSymbolCategory.IRRIGATION, 0f, needsMechanismBox = false, snapsToWall = true),
    GARDEN_DRAIN("garden_drain", "Drenaje / arqueta", "Dre", SiteTrade.GARDEN, SiteSymbolCategory.IRRIGATION, 0f, needsMechanismBox = false, snapsToWall = false),
    PATH("path", "Camino / solera", "Cam", SiteTrade.GARDEN, SiteSymbolCategory.OUTDOOR, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 3f, defaultDepthMeters = 1f),
    /**
     * The fence is a width-only run of 2 m, while the path and the gate also set a depth.
     */
    FENCE("fence", "Valla / cerramiento", "Val", SiteTrade.GARDEN, SiteSymbolCategory.OUTDOOR, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 2f),
    GATE("gate", "Puerta jardín", "P.jd", SiteTrade.GARDEN, SiteSymbolCategory.OUTDOOR, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 1f, defaultDepthMeters = 0.35f),
    POOL("pool", "Piscina / vaso", "Pis", SiteTrade.GARDEN, SiteSymbolCategory.OUTDOOR, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 3f, defaultDepthMeters = 2f),
    /**
     * The garden light is the only garden kind with cable metres (8 m).
     */
    GARDEN_LIGHT("garden_light", "Baliza / foco jardín", "Bal", SiteTrade.GARDEN, SiteSymbolCategory.OUTDOOR, 8f, needsMechanismBox = false, snapsToWall = false),
    /**
     * The barbecue is the last constant, so it ends both the garden trade's list and paletteOrder.
     */
    BBQ("bbq", "Barbacoa / zona fuego", "BBQ", SiteTrade.GARDEN, SiteSymbolCategory.OUTDOOR, 0f, needsMechanismBox = false, snapsToWall = false, defaultWidthMeters = 1.2f, defaultDepthMeters = 0.7f),
    /**
     * Kotlin needs this semicolon to end the entry list before the companion object.
     */
    ;

    /**
     * Both lists below are derived from entries. Reordering constants changes the palette order
     * and the order forTrade returns, but never the values that fromStorage resolves.
     */
    companion object {
        /**
         * This is a linear scan of every entry by its storage key. Null, an empty string or any
         * key not listed returns SOCKET instead of failing, so callers never receive null. For
         * example, "junction" yields JUNCTION_BOX, while "JUNCTION_BOX" yields SOCKET.
         */
        fun fromStorage(value: String?): SiteSymbolKind =
            entries.firstOrNull { it.storage == value } ?: SOCKET

        /** Palette order, grouped by trade (declaration order already groups them). */
        val paletteOrder: List<SiteSymbolKind> = entries.toList()

        /** Symbols offered by one trade, leaving out the scaffold. */
        fun forTrade(trade: SiteTrade): List<SiteSymbolKind> =
            entries.filter { it.trade == trade && it != SCAFFOLD }
    }
}
