package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * This gives every settings block heading the same titleMedium style, SemiBold weight and ink
 * colour.
 */
@Composable
internal fun SettingsBlockTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = OfficeColors.Ink)
}

/**
 * Muestra la tarifa para editarla: "45", "45,5" o vacio si no hay valor.
 * Nunca "45.0" como daria Double.toString().
 */
private fun formatRateForEdit(value: Double): String {
    // Zero and negative rates give an empty field instead of "0", so an unset rate shows as a
    // blank field.
    if (value <= 0.0) return ""
    // Redondeo a 2 decimales
    val rounded = ((value * 100.0).let { kotlin.math.round(it) } / 100.0)
    // A whole value after rounding prints with no decimals, so 45.004 gives "45". The test holds
    // only within the Long range.
    return if (rounded == rounded.toLong().toDouble()) {
        rounded.toLong().toString()
    } else {
        // Double.toString uses a dot, so it is swapped for the comma the edit field shows, as in
        // "45,5".
        rounded.toString().replace('.', ',')
    }
}

/**
 * Each pair reads or assigns MutableState.value directly. Only an assignment notifies Compose and
 * recomposes readers, so changing an object held inside the state goes unseen.
 */
private fun readLoading(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value
internal fun writeLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) { loadingDelegate.value = value }

internal fun readSaving(savingDelegate: MutableState<Boolean>): Boolean = savingDelegate.value
internal fun writeSaving(savingDelegate: MutableState<Boolean>, value: Boolean) { savingDelegate.value = value }

private fun readError(errorDelegate: MutableState<String>): String = errorDelegate.value
internal fun writeError(errorDelegate: MutableState<String>, value: String) { errorDelegate.value = value }

private fun readInfo(infoDelegate: MutableState<String>): String = infoDelegate.value
internal fun writeInfo(infoDelegate: MutableState<String>, value: String) { infoDelegate.value = value }

internal fun readLoadedOnce(loadedOnceDelegate: MutableState<Boolean>): Boolean = loadedOnceDelegate.value
internal fun writeLoadedOnce(loadedOnceDelegate: MutableState<Boolean>, value: Boolean) { loadedOnceDelegate.value = value }

internal fun readEmail(emailDelegate: MutableState<String>): String = emailDelegate.value
private fun writeEmail(emailDelegate: MutableState<String>, value: String) { emailDelegate.value = value }

internal fun readDisplayName(displayNameDelegate: MutableState<String>): String = displayNameDelegate.value
private fun writeDisplayName(displayNameDelegate: MutableState<String>, value: String) { displayNameDelegate.value = value }

internal fun readGremio(gremioDelegate: MutableState<String>): String = gremioDelegate.value
private fun writeGremio(gremioDelegate: MutableState<String>, value: String) { gremioDelegate.value = value }

internal fun readHourlyRateText(hourlyRateTextDelegate: MutableState<String>): String = hourlyRateTextDelegate.value
private fun writeHourlyRateText(hourlyRateTextDelegate: MutableState<String>, value: String) { hourlyRateTextDelegate.value = value }

/**
 * The weekday list is replaced as a whole by the write below. Changing the held list in place
 * would not trigger recomposition.
 */
internal fun readWorkingWeekdays(workingWeekdaysDelegate: MutableState<List<Int>>): List<Int> = workingWeekdaysDelegate.value
private fun writeWorkingWeekdays(workingWeekdaysDelegate: MutableState<List<Int>>, value: List<Int>) { workingWeekdaysDelegate.value = value }

internal fun readBusinessName(businessNameDelegate: MutableState<String>): String = businessNameDelegate.value
private fun writeBusinessName(businessNameDelegate: MutableState<String>, value: String) { businessNameDelegate.value = value }

internal fun readTaxId(taxIdDelegate: MutableState<String>): String = taxIdDelegate.value
private fun writeTaxId(taxIdDelegate: MutableState<String>, value: String) { taxIdDelegate.value = value }

internal fun readBusinessAddress(businessAddressDelegate: MutableState<String>): String = businessAddressDelegate.value
private fun writeBusinessAddress(businessAddressDelegate: MutableState<String>, value: String) { businessAddressDelegate.value = value }

internal fun readBusinessCity(businessCityDelegate: MutableState<String>): String = businessCityDelegate.value
private fun writeBusinessCity(businessCityDelegate: MutableState<String>, value: String) { businessCityDelegate.value = value }

internal fun readBusinessPhone(businessPhoneDelegate: MutableState<String>): String = businessPhoneDelegate.value
private fun writeBusinessPhone(businessPhoneDelegate: MutableState<String>, value: String) { businessPhoneDelegate.value = value }

internal fun readBusinessEmail(businessEmailDelegate: MutableState<String>): String = businessEmailDelegate.value
private fun writeBusinessEmail(businessEmailDelegate: MutableState<String>, value: String) { businessEmailDelegate.value = value }

internal fun readIban(ibanDelegate: MutableState<String>): String = ibanDelegate.value
private fun writeIban(ibanDelegate: MutableState<String>, value: String) { ibanDelegate.value = value }

internal fun readPdfFooterNotes(pdfFooterNotesDelegate: MutableState<String>): String = pdfFooterNotesDelegate.value
private fun writePdfFooterNotes(pdfFooterNotesDelegate: MutableState<String>, value: String) { pdfFooterNotesDelegate.value = value }

internal fun readPdfShowLaborHours(pdfShowLaborHoursDelegate: MutableState<Boolean>): Boolean = pdfShowLaborHoursDelegate.value
private fun writePdfShowLaborHours(pdfShowLaborHoursDelegate: MutableState<Boolean>, value: Boolean) { pdfShowLaborHoursDelegate.value = value }

internal fun readGestoriaName(gestoriaNameDelegate: MutableState<String>): String = gestoriaNameDelegate.value
private fun writeGestoriaName(gestoriaNameDelegate: MutableState<String>, value: String) { gestoriaNameDelegate.value = value }

internal fun readGestoriaEmail(gestoriaEmailDelegate: MutableState<String>): String = gestoriaEmailDelegate.value
private fun writeGestoriaEmail(gestoriaEmailDelegate: MutableState<String>, value: String) { gestoriaEmailDelegate.value = value }

internal fun readGestoriaContactPerson(gestoriaContactPersonDelegate: MutableState<String>): String = gestoriaContactPersonDelegate.value
private fun writeGestoriaContactPerson(gestoriaContactPersonDelegate: MutableState<String>, value: String) { gestoriaContactPersonDelegate.value = value }

internal fun readGestoriaPhone(gestoriaPhoneDelegate: MutableState<String>): String = gestoriaPhoneDelegate.value
private fun writeGestoriaPhone(gestoriaPhoneDelegate: MutableState<String>, value: String) { gestoriaPhoneDelegate.value = value }

internal fun readGestoriaContactPhone(gestoriaContactPhoneDelegate: MutableState<String>): String = gestoriaContactPhoneDelegate.value
private fun writeGestoriaContactPhone(gestoriaContactPhoneDelegate: MutableState<String>, value: String) { gestoriaContactPhoneDelegate.value = value }
