package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeProfileRepository
import com.draleria.shared.model.OfficeUserProfile

/**
 * Validates the hourly rate, builds a profile from the current field states and saves it,
 * reporting through error or info.
 */
private class SettingsDesktopPaneSaveAction(
    private val repo: OfficeProfileRepository,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val hourlyRateText: MutableState<String>,
    private val email: MutableState<String>,
    private val displayName: MutableState<String>,
    private val gremio: MutableState<String>,
    private val workingWeekdays: MutableState<List<Int>>,
    private val businessName: MutableState<String>,
    private val taxId: MutableState<String>,
    private val businessAddress: MutableState<String>,
    private val businessCity: MutableState<String>,
    private val businessPhone: MutableState<String>,
    private val businessEmail: MutableState<String>,
    private val iban: MutableState<String>,
    private val pdfFooterNotes: MutableState<String>,
    private val pdfShowLaborHours: MutableState<Boolean>,
    private val gestoriaName: MutableState<String>,
    private val gestoriaEmail: MutableState<String>,
    private val gestoriaContactPerson: MutableState<String>,
    private val gestoriaPhone: MutableState<String>,
    private val gestoriaContactPhone: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Both messages are cleared first so a previous save's result doesn't linger beside the
        // new one.
        saving.value = true
        error.value = null
        info.value = null
        // Accepts a decimal comma: " 35,50 " becomes "35.50", giving 35.5. A grouped value like
        // "1.234,5" becomes "1.234.5" and fails to parse.
        val rate =
            hourlyRateText.value.trim().replace(',', '.').toDoubleOrNull()
        // Zero is allowed; a negative or unparsable rate stops here, before any repository call,
        // with saving reset.
        if ((rate == null) || (rate < 0.0)) {
            error.value = "Indica un precio/hora válido (ej. 35 o 35,50)."
            saving.value = false
            return
        }
        val draft = OfficeUserProfile(
            email = email.value,
            displayName = displayName.value,
            gremio = gremio.value,
            hourlyRateEuros = rate,
            workingWeekdays = workingWeekdays.value,
            businessName = businessName.value,
            businessTaxId = taxId.value,
            businessAddress = businessAddress.value,
            businessCity = businessCity.value,
            businessPhone = businessPhone.value,
            businessEmail = businessEmail.value,
            iban = iban.value,
            pdfFooterNotes = pdfFooterNotes.value,
            pdfShowLaborHoursLine = pdfShowLaborHours.value,
            gestoriaName = gestoriaName.value,
            gestoriaEmail = gestoriaEmail.value,
            gestoriaContactPerson = gestoriaContactPerson.value,
            gestoriaPhone = gestoriaPhone.value,
            gestoriaContactPhone = gestoriaContactPhone.value,
        )
        val result = repo.saveOfficeSettings(draft)
        // A failure whose message is null leaves error null, so neither message is set.
        val e = result.exceptionOrNull()
        if (e == null) {
            info.value = "Ajustes guardados"
        } else {
            error.value = e.message
        }
        saving.value = false
    }
}
