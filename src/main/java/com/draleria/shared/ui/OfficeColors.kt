package com.draleria.shared.ui

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB; the leading FF makes every colour fully opaque.
 */
object OfficeColors {
    val Ink = Color(0xFF0E1A1F)
    val Slate = Color(0xFF15262C)
    val SlateDeep = Color(0xFF0A1418)
    val Teal = Color(0xFF0D7377)
    val TealBright = Color(0xFF14919B)
    val Copper = Color(0xFFD4893A)
    val CopperHot = Color(0xFFE8A04A)
    val Mist = Color(0xFFE8EFF1)
    val MistWarm = Color(0xFFF3F0EA)
    val Paper = Color(0xFFFFFCF8)
    val Line = Color(0xFFD5DEE2)
    val Muted = Color(0xFF5C6B73)
    val Ok = Color(0xFF1F8A5B)
    val Danger = Color(0xFFC0392B)
    val Idle = Color(0xFF7A8690)
}

// Lower-case names the panes use. They are extensions, not members: a member `ink` beside `Ink`
// compiles to the same JVM getter and does not build.
val OfficeColors.ink get() = OfficeColors.Ink
val OfficeColors.muted get() = OfficeColors.Muted
val OfficeColors.teal get() = OfficeColors.Teal
val OfficeColors.danger get() = OfficeColors.Danger
val OfficeColors.copper get() = OfficeColors.Copper
val OfficeColors.paper get() = OfficeColors.Paper
val OfficeColors.line get() = OfficeColors.Line
val OfficeColors.textMuted get() = OfficeColors.Muted
val OfficeColors.panelBorder get() = OfficeColors.Line

// Selected or today cell of the compact calendar: a light fill under dark text.
val OfficeColors.focalWash get() = OfficeColors.Mist
val OfficeColors.focalDeep get() = OfficeColors.SlateDeep

internal val BrandSlate = OfficeColors.Slate
