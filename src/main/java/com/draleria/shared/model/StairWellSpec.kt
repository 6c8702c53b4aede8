package com.draleria.shared.model

/**
 * Datos introducidos por el usuario para generar un hueco de escalera.
 *
 * @property type tipo de trazado.
 * @property floorHeightM altura total entre plantas, en metros.
 * @property treadM huella: fondo del escalón que pisa el usuario, en metros.
 * @property maxRiserM contrahuella MÁXIMA permitida, en metros.
 * @property startSide lado desde el que arranca el primer tramo.
 * @property access sentido de subida/bajada de las flechas.
 * @property flightWidthM anchura de cada tramo (ancho del peldaño), en metros.
 */
data class StairWellSpec(
    val type: StairWellType = StairWellType.U_SHAPE,
    val floorHeightM: Float = 2.70f,
    val treadM: Float = 0.28f,
    val maxRiserM: Float = 0.185f,
    val startSide: StairStartSide = StairStartSide.LEFT,
    val access: StairAccess = StairAccess.FROM_TOP,
    val flightWidthM: Float = 1.00f
)
