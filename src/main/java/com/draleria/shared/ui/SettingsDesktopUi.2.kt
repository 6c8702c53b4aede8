package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draleria.shared.data.OfficeProfileRepository
import com.draleria.shared.model.OfficeUserProfile
import com.draleria.shared.schedule.normalizeWorkingWeekdays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Copies a loaded profile into the editable form fields.
private fun applyProfile(
    email: MutableState<String>,
    displayName: MutableState<String>,
    gremio: MutableState<String>,
    hourlyRateText: MutableState<String>,
    workingWeekdays: MutableState<List<Int>>,
    businessName: MutableState<String>,
    taxId: MutableState<String>,
    businessAddress: MutableState<String>,
    businessCity: MutableState<String>,
    businessPhone: MutableState<String>,
    businessEmail: MutableState<String>,
    iban: MutableState<String>,
    pdfFooterNotes: MutableState<String>,
    pdfShowLaborHours: MutableState<Boolean>,
    gestoriaName: MutableState<String>,
    gestoriaEmail: MutableState<String>,
    gestoriaContactPerson: MutableState<String>,
    gestoriaPhone: MutableState<String>,
    gestoriaContactPhone: MutableState<String>,
    profile: OfficeUserProfile,
) {
    email.value = profile.email
    displayName.value = profile.displayName
    gremio.value = profile.gremio
    // The rate is kept as text so the field can hold input that is not yet a valid number while
    // the user types.
    hourlyRateText.value = formatRateForEdit(profile.hourlyRate)
    // Stored weekdays go through normalizeWorkingWeekdays before reaching the form, so the form
    // starts from the normalized list.
    workingWeekdays.value = normalizeWorkingWeekdays(profile.workingWeekdays)
    businessName.value = profile.businessName
    taxId.value = profile.taxId
    businessAddress.value = profile.businessAddress
    businessCity.value = profile.businessCity
    businessPhone.value = profile.businessPhone
    businessEmail.value = profile.businessEmail
    iban.value = profile.iban
    pdfFooterNotes.value = profile.pdfFooterNotes
    pdfShowLaborHours.value = profile.pdfShowLaborHours
    gestoriaName.value = profile.gestoriaName
    gestoriaEmail.value = profile.gestoriaEmail
    gestoriaContactPerson.value = profile.gestoriaContactPerson
    gestoriaPhone.value = profile.gestoriaPhone
    gestoriaContactPhone.value = profile.gestoriaContactPhone
}

// Save action; hidden entirely in read-only mode.
@Composable
private fun SettingsSaveButton(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    repo: OfficeProfileRepository,
    error: MutableState<String?>,
    info: MutableState<String?>,
    hourlyRateText: MutableState<String>,
    email: MutableState<String>,
    displayName: MutableState<String>,
    gremio: MutableState<String>,
    workingWeekdays: MutableState<List<Int>>,
    businessName: MutableState<String>,
    taxId: MutableState<String>,
    businessAddress: MutableState<String>,
    businessCity: MutableState<String>,
    businessPhone: MutableState<String>,
    businessEmail: MutableState<String>,
    iban: MutableState<String>,
    pdfFooterNotes: MutableState<String>,
    pdfShowLaborHours: MutableState<Boolean>,
    gestoriaName: MutableState<String>,
    gestoriaEmail: MutableState<String>,
    gestoriaContactPerson: MutableState<String>,
    gestoriaPhone: MutableState<String>,
    gestoriaContactPhone: MutableState<String>,
) {
    // In read-only mode nothing is emitted, so no save can be started from this screen.
    if (LocalOfficeReadOnly.current) return
    // Disabled while a save is running, to keep a second click from starting an overlapping save,
    // and while loading, to keep half-loaded fields from being saved.
    OfficeGradientActionButton(
        text = if (saving.value) "Guardando…" else "Guardar",
        leadingIcon = Icons.Outlined.Save,
        enabled = !saving.value && !loading.value,
        modifier = Modifier.width(180.dp),
        onClick = remember(scope) {
            {
                // The state holders are passed rather than their values, so the save works with
                // whatever the fields contain when the button is clicked.
                scope.launch {
                    saveSettings(
                        repo, saving, error, info, hourlyRateText, email, displayName, gremio,
                        workingWeekdays, businessName, taxId, businessAddress, businessCity,
                        businessPhone, businessEmail, iban, pdfFooterNotes, pdfShowLaborHours,
                        gestoriaName, gestoriaEmail, gestoriaContactPerson, gestoriaPhone,
                        gestoriaContactPhone,
                    )
                }
            }
        },
    )
}

// Account header: name (or placeholder), trade and e-mail joined by " · ".
@Composable
private fun AccountSection(
    displayName: MutableState<String>,
    gremio: MutableState<String>,
    email: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SettingsBlockTitle("Cuenta")
        Text(
            text = buildString {
                // A blank name shows "Sin nombre", so the header is never empty.
                append(displayName.value.ifBlank { "Sin nombre" })
                // Blank trade and e-mail are skipped to avoid a dangling separator. For example, a
                // blank name, trade "Electricista" and a blank e-mail give "Sin nombre ·
                // Electricista".
                if (gremio.value.isNotBlank()) append(" · ${gremio.value}")
                if (email.value.isNotBlank()) append(" · ${email.value}")
            },
            style = MaterialTheme.typography.bodyMedium,
            color = OfficeColors.muted,
        )
    }
}
