package com.draleria.shared.data

import kotlinx.serialization.Serializable

/** Línea de material en presupuestos. */
@Serializable
data class MaterialLineDto(
    val id: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val quantity: Double = 1.0,
    val unitPrice: Double = 0.0,
    val partidaId: String? = null,
)
