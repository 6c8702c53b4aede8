package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeUserProfile
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted profile, which may be null, into the pane's editable field states.
 */
private class SettingsDesktopPaneProfileCollector(
    private val loadedOnce: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val displayName: MutableState<String>,
    private val gremio: MutableState<String>,
    private val hourlyRateText: MutableState<String>,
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
    private val loading: MutableState<Boolean>,
) : FlowCollector<OfficeUserProfile?> {
    override suspend fun emit(profile: OfficeUserProfile?) {
        // Once loaded, updates arriving while a save is in progress don't overwrite the edited fields.
        if (!loadedOnce.value || (!saving.value)) {
            applyProfile(
                email,
                displayName,
                gremio,
                hourlyRateText,
                workingWeekdays,
                businessName,
                taxId,
                businessAddress,
                businessCity,
                businessPhone,
                businessEmail,
                iban,
                pdfFooterNotes,
                pdfShowLaborHours,
                gestoriaName,
                gestoriaEmail,
                gestoriaContactPerson,
                gestoriaPhone,
                gestoriaContactPhone,
                profile,
            )
            // Set only after applying; after this, emissions that arrive during a save are
            // dropped, not queued.
            loadedOnce.value = true
        }
        // Cleared on every emission, applied or skipped, so loading ends with the first value.
        loading.value = false
    }
}
