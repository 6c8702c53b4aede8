/*
 * Groups a circuit kind with its ordered list of points, a sectionMm2 value and a note.
 */
package com.draleria.shared.model

data class SiteCircuit(
    val id: String = "",
    val kind: SiteCircuitKind = SiteCircuitKind.LIGHTING,
    val points: List<SiteCircuitPoint> = emptyList(),
    val sectionMm2: Float = 0f,
    val note: String = ""
)
