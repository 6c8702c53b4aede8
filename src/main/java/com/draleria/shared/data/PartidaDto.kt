package com.draleria.shared.data

import kotlinx.serialization.Serializable

/** Modelo privado de partida. */
@Serializable
internal data class PartidaDto(
    val id: String = "",
    val name: String = "",
    val order: Int = 0,
    val status: String = "open",
    /** Momento en que se marcó como completada. */
    val completedAtMillis: Long? = null,
)
