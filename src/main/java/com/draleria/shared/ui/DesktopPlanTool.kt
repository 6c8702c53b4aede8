package com.draleria.shared.ui

/** Herramientas del editor (escritorio). */
internal enum class DesktopPlanTool {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinals and entries order.
     */
    PAN,
    WALL,
    PLACE,
    TRACE,
    SELECT,
    LABEL
}
