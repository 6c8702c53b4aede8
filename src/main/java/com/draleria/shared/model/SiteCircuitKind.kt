package com.draleria.shared.model

/**
 * Tipo de circuito trazado sobre el plano de la obra.
 * Si el valor guardado no se reconoce, se usa [LIGHTING].
 */
enum class SiteCircuitKind(val storage: String, val label: String) {
    LIGHTING("lighting", "Alumbrado"),
    POWER("power", "Fuerza"),
    SIGNAL("signal", "Señal"),
    REFRIGERANT("refrigerant", "Línea frigorífica"),
    GAS_TAP("gas_tap", "Toma de gas"),
    GAS("gas", "Instalación de gas"),
    CONDENSATE("condensate", "Desagüe condensados"),
    WATER_COLD("water_cold", "Tubería AFS"),
    WATER_HOT("water_hot", "Tubería ACS"),
    WATER_WASTE("water_waste", "Desagüe PVC"),
    IRRIGATION("irrigation", "Tubería riego");

    companion object {
        /**
         * Null or unrecognised values, including a storage key renamed after saving, silently
         * become LIGHTING, so storage strings must stay unchanged.
         */
        fun fromStorage(value: String?): SiteCircuitKind =
            entries.firstOrNull { it.storage == value } ?: LIGHTING
    }
}
