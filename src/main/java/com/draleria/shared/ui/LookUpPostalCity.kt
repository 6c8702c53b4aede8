/*
 * Looks up the town for a postal code and writes it into shared Compose state, clearing the hint
 * on success or setting one on failure.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.lookupSpanishPostalCity

internal suspend fun lookUpPostalCity(
    digits: String,
    postalCode: MutableState<String>,
    city: MutableState<String>,
    lookingUpCity: MutableState<Boolean>,
    postalHint: MutableState<String?>
) {
    // If the field went from 28001 to 28002 during the lookup, the 28001 result is dropped and
    // nothing changes.
    lookupSpanishPostalCity(digits)
        .onSuccess { place ->
            // Solo se aplica si el código postal no ha cambiado durante la búsqueda
            if (postalCode.value == digits) {
                city.value = place
                lookingUpCity.value = false
                postalHint.value = null
            }
        }
        .onFailure { error ->
            if (postalCode.value == digits) {
                lookingUpCity.value = false
                postalHint.value = error.message ?: "No se encontró la población"
            }
        }
}
