package com.draleria.shared.ui

import androidx.compose.ui.graphics.Color

/** Cara en 3D de cuatro vértices más su color. */
private data class Face(
    val a: V3,
    val b: V3,
    val c: V3,
    val d: V3,
    val color: Color,
)
