/*
 * Lists seventeen categories of plan symbol. The constants carry no data, so only their names and
 * order tell them apart.
 */
package com.draleria.shared.model

enum class SiteSymbolCategory {
    OPENING,
    MECHANISM,
    BOX,
    PANEL,
    STRUCTURE,
    FINISH,
    MARK,
    HVAC_UNIT,
    HVAC_DUCT,
    HVAC_CTRL,
    FIXTURE,
    KITCHEN,
    METALWORK,
    PIPE,
    PLANT,
    IRRIGATION,
    OUTDOOR,
}
