package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// This file shows part 5 of 7 of the settings desktop UI. It holds the working-weekdays
// section and the callbacks that write the business and PDF settings into their state.
// Members used here and declared in other parts:
// @Composable fun SettingsBlockTitle(text: String)
// fun setBusinessName(businessName: MutableState<String>, value: String)
// fun setTaxId(taxId: MutableState<String>, value: String)
// fun setBusinessAddress(businessAddress: MutableState<String>, value: String)
// fun setBusinessCity(businessCity: MutableState<String>, value: String)
// fun setBusinessPhone(businessPhone: MutableState<String>, value: String)
// fun setBusinessEmail(businessEmail: MutableState<String>, value: String)
// fun setIban(iban: MutableState<String>, value: String)
// fun setPdfFooterNotes(pdfFooterNotes: MutableState<String>, value: String)
// fun setPdfShowLaborHours(pdfShowLaborHours: MutableState<Boolean>, value: Boolean)
// @Composable fun FlowRowScope.workingWeekdayChips(workingWeekdays: MutableState<Set<Int>>)

@Composable
private fun workingWeekdaysSection(workingWeekdays: MutableState<Set<Int>>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SettingsBlockTitle("Días laborables")
        Text(
            text = "Para el calendario de obras en Inicio y Visitas.",
            color = OfficeColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
        // FlowRow wraps the chips onto more rows when the panel is too narrow, keeping 8dp between
        // chips in both directions.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chips read and write workingWeekdays directly. Because it is a Set, each day is
            // held at most once, so a day cannot appear twice.
            workingWeekdayChips(workingWeekdays)
        }
    }
}

/**
 * These handlers only forward to their setters and add no check of their own, so any rule on the
 * entered value must live in the setter.
 */
internal fun onBusinessNameChange(businessName: MutableState<String>, value: String) {
    setBusinessName(businessName, value)
}

internal fun onTaxIdChange(taxId: MutableState<String>, value: String) {
    setTaxId(taxId, value)
}

internal fun onBusinessAddressChange(businessAddress: MutableState<String>, value: String) {
    setBusinessAddress(businessAddress, value)
}

internal fun onBusinessCityChange(businessCity: MutableState<String>, value: String) {
    setBusinessCity(businessCity, value)
}

internal fun onBusinessPhoneChange(businessPhone: MutableState<String>, value: String) {
    setBusinessPhone(businessPhone, value)
}

internal fun onBusinessEmailChange(businessEmail: MutableState<String>, value: String) {
    setBusinessEmail(businessEmail, value)
}

internal fun onIbanChange(iban: MutableState<String>, value: String) {
    setIban(iban, value)
}

internal fun onPdfFooterNotesChange(
    pdfFooterNotes: MutableState<String>,
    value: String
) {
    setPdfFooterNotes(pdfFooterNotes, value)
}

/**
 * The Boolean follows the same path as the text fields and is passed through unchanged.
 */
internal fun onPdfShowLaborHoursChange(
    pdfShowLaborHours: MutableState<Boolean>,
    value: Boolean
) {
    setPdfShowLaborHours(pdfShowLaborHours, value)
}
