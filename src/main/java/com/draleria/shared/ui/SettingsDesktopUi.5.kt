package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Business data printed on quotes, plus the PDF footer and the labor-hours breakdown switch.
@Composable
private fun SettingsDesktopBusinessPdfSection(
    businessName: MutableState<String>,
    taxId: MutableState<String>,
    businessAddress: MutableState<String>,
    businessCity: MutableState<String>,
    businessPhone: MutableState<String>,
    businessEmail: MutableState<String>,
    iban: MutableState<String>,
    pdfFooterNotes: MutableState<String>,
    pdfShowLaborHours: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsBlockTitle("Empresa / PDF")
        Text(
            "Datos que salen en el presupuesto (m\u00f3vil y futuros PDF de PC).",
            color = OfficeColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Both fields take weight 1f, so each gets half of the row width left after the 12 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OfficeFriendlyField(
                businessName.value,
                { businessName.value = it },
                "Nombre comercial",
                Icons.Outlined.Business,
                modifier = Modifier.weight(1f),
            )
            OfficeFriendlyField(
                taxId.value,
                { taxId.value = it },
                "NIF / CIF",
                Icons.Outlined.Badge,
                modifier = Modifier.weight(1f),
            )
        }
        OfficeFriendlyField(
            businessAddress.value,
            { businessAddress.value = it },
            "Direcci\u00f3n",
            Icons.Outlined.Place,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OfficeFriendlyField(
                businessCity.value,
                { businessCity.value = it },
                "Poblaci\u00f3n / CP",
                Icons.Outlined.Place,
                modifier = Modifier.weight(1f),
            )
            OfficeFriendlyField(
                businessPhone.value,
                { businessPhone.value = it },
                "Tel\u00e9fono",
                Icons.Outlined.Phone,
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OfficeFriendlyField(
                businessEmail.value,
                { businessEmail.value = it },
                "Email profesional",
                Icons.Outlined.Email,
                modifier = Modifier.weight(1f),
            )
            // Each field's lambda writes the reported text straight into caller-owned state, so
            // the caller sees every keystroke at once. No trimming, format check or empty check
            // happens here; IBAN and NIF are kept exactly as typed.
            OfficeFriendlyField(
                iban.value,
                { iban.value = it },
                "IBAN",
                Icons.Outlined.AccountBalance,
                modifier = Modifier.weight(1f),
            )
        }
        // Multi-line with at least two visible lines, so the footer can hold several lines of
        // text.
        OfficeFriendlyField(
            pdfFooterNotes.value,
            { pdfFooterNotes.value = it },
            "Pie del PDF",
            Icons.AutoMirrored.Outlined.Notes,
            singleLine = false,
            minLines = 2,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight plus end padding lets long labels wrap inside the remaining width, so the
            // switch keeps its size and stays at the right edge.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text(
                    "Desglose de horas en el PDF",
                    color = OfficeColors.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The subtitle reads the same state as the switch, so it flips together with it:
                // true means hours are listed with concept and amount, false means concept and
                // amount only.
                Text(
                    if (pdfShowLaborHours.value) "Concepto, horas e importe" else "Solo concepto e importe",
                    color = OfficeColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = pdfShowLaborHours.value,
                onCheckedChange = { pdfShowLaborHours.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = OfficeColors.paper,
                    checkedTrackColor = OfficeColors.teal,
                ),
            )
        }
    }
}

/**
 * Plain assignment: the value is stored unchanged, and an empty string clears the field rather
 * than being ignored. The four helpers below follow the same rule.
 */
private fun updateGestoriaName(gestoriaName: MutableState<String>, value: String) {
    gestoriaName.value = value
}

private fun updateGestoriaEmail(gestoriaEmail: MutableState<String>, value: String) {
    gestoriaEmail.value = value
}

private fun updateGestoriaPhone(gestoriaPhone: MutableState<String>, value: String) {
    gestoriaPhone.value = value
}

private fun updateGestoriaContactPerson(gestoriaContactPerson: MutableState<String>, value: String) {
    gestoriaContactPerson.value = value
}

private fun updateGestoriaContactPhone(gestoriaContactPhone: MutableState<String>, value: String) {
    gestoriaContactPhone.value = value
}
