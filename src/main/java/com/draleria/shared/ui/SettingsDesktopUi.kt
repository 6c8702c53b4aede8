/*
 * Shows a desktop settings pane that loads the office profile, copies it into one Compose state
 * holder per field, lets the user edit those holders and writes them back as a new profile. A
 * LaunchedEffect collects the repository's profile flow through
 * SettingsDesktopPaneProfileCollector, which fills the holders through applyProfile, and
 * SettingsDesktopPaneErrorHandler handles a failing flow. The section composables read and write
 * the same holders. The save button launches SettingsDesktopPaneSaveAction, which parses the rate
 * text, builds an OfficeUserProfile from the holders' current values and passes it to
 * saveOfficeSettings. The loading, saving, loadedOnce, error and info holders link these steps:
 * the flag that a save is running also stops later profile emissions from overwriting the user's
 * edits.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Euro
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draleria.shared.data.OfficeProfileRepository
import com.draleria.shared.model.OfficeUserProfile
import com.draleria.shared.schedule.DEFAULT_WORKING_WEEKDAYS
import com.draleria.shared.schedule.normalizeWorkingWeekdays

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Opened through the platform URI handler by the header's privacy button.
 */
private val PrivacyUrl = "https://office-app.example/privacidad.html"

/**
 * Opened through the URI handler by the header's account deletion button.
 */
private val AccountDeletionUrl = "https://office-app.example/eliminar-cuenta.html"

/**
 * Shown as plain text in the last panel of the scrolling column. It is not a link.
 */
private val ContactEmail = "info@office-app.example"

/**
 * Uses the mailto scheme, so openUri passes it to the system's mail handler instead of a browser.
 */
private val ContactMailto = "mailto:info@office-app.example"

/**
 * The repository and every state holder below are created once by remember and live as long as the
 * pane stays in composition. Leaving and re-entering composition rebuilds them and loads the
 * profile again.
 */
@Composable
fun SettingsDesktopPane() {
    // Kept in remember so that recomposition doesn't create a new repository or restart the
    // collection below with a different instance.
    val repo = remember { OfficeProfileRepository() }
    // Save coroutines run in this scope, so a save still in progress is cancelled when the pane
    // leaves composition.
    val scope = rememberCoroutineScope()
    // State holders rather than delegated vars, because the section blocks below take them.
    val loading = remember { mutableStateOf(true) }
    // True while a save runs. It disables the save button and tells the collector not to overwrite
    // edited fields.
    val saving = remember { mutableStateOf(false) }
    // error and info are cleared at the start of each save. They can both be set at the same time
    // only if something outside the save action sets them.
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // Becomes true after the first emission has been applied. The first emission is always copied
    // into the fields, even during a save.
    val loadedOnce = remember { mutableStateOf(false) }

    val email = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val gremio = remember { mutableStateOf("") }
    val hourlyRateText = remember { mutableStateOf("") }
    // Holds the default days until the first emission replaces them with the normalized stored
    // days.
    val workingWeekdays = remember { mutableStateOf(DEFAULT_WORKING_WEEKDAYS) }
    val businessName = remember { mutableStateOf("") }
    val taxId = remember { mutableStateOf("") }
    val businessAddress = remember { mutableStateOf("") }
    val businessCity = remember { mutableStateOf("") }
    val businessPhone = remember { mutableStateOf("") }
    val businessEmail = remember { mutableStateOf("") }
    val iban = remember { mutableStateOf("") }
    val pdfFooterNotes = remember { mutableStateOf("") }
    val pdfShowLaborHours = remember { mutableStateOf(true) }
    val gestoriaName = remember { mutableStateOf("") }
    val gestoriaEmail = remember { mutableStateOf("") }
    val gestoriaContactPerson = remember { mutableStateOf("") }
    val gestoriaPhone = remember { mutableStateOf("") }
    val gestoriaContactPhone = remember { mutableStateOf("") }

    // The Unit key runs this collection once per time the pane enters composition. It is cancelled
    // when the pane leaves. A failing flow still clears the loading state, so the pane shows the
    // error instead of spinning forever.
    LaunchedEffect(Unit) {
        // catch only intercepts exceptions thrown upstream by observeProfile, not exceptions
        // thrown by the collector. The collector takes about twenty MutableState arguments by
        // position, most of them String holders, so swapping two of them still compiles but loads
        // data into the wrong field.
        repo.observeProfile()
            .catch { SettingsDesktopPaneErrorHandler(error, loading)(this, it) }
            .collect(
                SettingsDesktopPaneProfileCollector(
                    loadedOnce, saving, email, displayName, gremio, hourlyRateText, workingWeekdays,
                    businessName, taxId, businessAddress, businessCity, businessPhone, businessEmail,
                    iban, pdfFooterNotes, pdfShowLaborHours, gestoriaName, gestoriaEmail,
                    gestoriaContactPerson, gestoriaPhone, gestoriaContactPhone, loading,
                ),
            )
    }

    // The column splits into a fixed header, the message lines and a weighted body. The body takes
    // all the remaining height.
    Column(Modifier.fillMaxSize()) {
        // The trailing lambda fills the header's action slot with the link buttons and the save
        // button.
        OfficePageHeader(
            title = "Ajustes de oficina",
            subtitle = "Tarifa, empresa para PDF, días laborables y gestoría · mismos datos que en el móvil",
        ) {
            // Read here, inside the composable slot, because composition locals can only be read
            // during composition and not inside onClick.
            val uriHandler = LocalUriHandler.current
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { uriHandler.openUri(PrivacyUrl) },
                    border = BorderStroke(1.dp, OfficeColors.panelBorder),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = OfficeColors.teal),
                ) { Text("Política de privacidad") }
                OutlinedButton(
                    onClick = { uriHandler.openUri(AccountDeletionUrl) },
                    border = BorderStroke(1.dp, OfficeColors.panelBorder),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = OfficeColors.teal),
                ) { Text("Eliminar cuenta") }
                OutlinedButton(
                    onClick = { uriHandler.openUri(ContactMailto) },
                    border = BorderStroke(1.dp, OfficeColors.panelBorder),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = OfficeColors.teal),
                ) { Text("Contacto") }
                // Gets the same holders the sections edit. The save action therefore reads
                // whatever the fields contain at the moment of the click.
                SettingsSaveButton(
                    scope, saving, loading, repo, error, info, hourlyRateText, email, displayName,
                    gremio, workingWeekdays, businessName, taxId, businessAddress, businessCity,
                    businessPhone, businessEmail, iban, pdfFooterNotes, pdfShowLaborHours,
                    gestoriaName, gestoriaEmail, gestoriaContactPerson, gestoriaPhone,
                    gestoriaContactPhone,
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // Each message is followed by its own 6 dp spacer, so the gap appears only when that
        // message is shown.
        info.value?.let { Text(it, color = OfficeColors.teal, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.height(6.dp)) }
        error.value?.let { Text(it, color = OfficeColors.danger, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.height(6.dp)) }

        // The spinner stays until the first emission or a flow error sets loading to false. If the
        // flow never emits, the spinner never goes away.
        if (loading.value) {
            // weight(1f) makes the box take the leftover height, which centres the spinner in the
            // free area below the header.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = OfficeColors.teal)
            }
        } else {
            // The scroll is applied after the weight, so only this body scrolls and the header
            // with the save button stays visible.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The account panel only shows data. Name, trade and e-mail have no input fields
                // here, but they are still sent back unchanged in the saved draft.
                OfficePanel(Modifier.fillMaxWidth()) { AccountSection(displayName, gremio, email) }
                OfficePanel(Modifier.fillMaxWidth()) { HourlyRateColumn(hourlyRateText) }
                OfficePanel(Modifier.fillMaxWidth()) { WorkingWeekdaysSection(workingWeekdays) }
                OfficePanel(Modifier.fillMaxWidth()) {
                    SettingsDesktopBusinessPdfSection(
                        businessName, taxId, businessAddress, businessCity, businessPhone,
                        businessEmail, iban, pdfFooterNotes, pdfShowLaborHours,
                    )
                }
                OfficePanel(Modifier.fillMaxWidth()) {
                    // The arguments follow this block's parameter order (phone before contact
                    // person), which differs from the order applyProfile uses. All five are String
                    // holders, so swapping two still compiles.
                    GestoriaSettingsBlock(gestoriaName, gestoriaEmail, gestoriaPhone, gestoriaContactPerson, gestoriaContactPhone)
                }

                OfficePanel(Modifier.fillMaxWidth()) {
                    Text(ContactEmail, color = OfficeColors.textMuted, style = MaterialTheme.typography.labelMedium)
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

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
    // Overwrites every field, unsaved edits included. Only the collector's check on saving and
    // loadedOnce keeps edits during a save.
    email.value = profile.email
    displayName.value = profile.displayName
    gremio.value = profile.gremio
    // A rate of 0 or below shows as an empty field, and a blank field saves as 0, so a zero rate
    // survives a load and save round trip.
    hourlyRateText.value = formatRateForEdit(profile.hourlyRate)
    // The stored weekday list is passed through normalizeWorkingWeekdays before the chips see it.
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
    // Returning before anything is composed means no button and no click handler exist in
    // read-only mode. The fields in this file don't check this flag themselves.
    if (LocalOfficeReadOnly.current) return
    // Disabled while loading or saving, so a second click can't start another save on top of a
    // running one.
    OfficeGradientActionButton(
        text = if (saving.value) "Guardando…" else "Guardar",
        leadingIcon = Icons.Outlined.Save,
        enabled = !saving.value && !loading.value,
        modifier = Modifier.width(180.dp),
        onClick = remember(scope) {
            {
                // A new action object is built on every click and invoked at once. It holds no
                // state between clicks.
                scope.launch {
                    SettingsDesktopPaneSaveAction(
                        repo, saving, error, info, hourlyRateText, email, displayName, gremio,
                        workingWeekdays, businessName, taxId, businessAddress, businessCity,
                        businessPhone, businessEmail, iban, pdfFooterNotes, pdfShowLaborHours,
                        gestoriaName, gestoriaEmail, gestoriaContactPerson, gestoriaPhone,
                        gestoriaContactPhone,
                    )()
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
        // Example: displayName "", gremio "Fontanero", email "" gives "Sin nombre · Fontanero". A
        // blank trade or e-mail leaves out its separator as well.
        Text(
            text = buildString {
                append(displayName.value.ifBlank { "Sin nombre" })
                if (gremio.value.isNotBlank()) append(" · ${gremio.value}")
                if (email.value.isNotBlank()) append(" · ${email.value}")
            },
            style = MaterialTheme.typography.bodyMedium,
            color = OfficeColors.muted,
        )
    }
}

/**
 * The numbers are the values stored in workingWeekdays. The list order sets the order of the
 * chips, so the chips always appear in this order whatever order the stored list has.
 */
private val weekdayLabels = listOf(
    1 to "Lun",
    2 to "Mar",
    3 to "Mié",
    4 to "Jue",
    5 to "Vie",
    6 to "Sáb",
    7 to "Dom",
)

/**
 * The field holds raw text, and the text is parsed only when saving. Invalid text such as "3.5.1"
 * can sit in the field until the save rejects it.
 */
@Composable
private fun HourlyRateColumn(
    hourlyRateText: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsBlockTitle("Presupuestador")
        Text(
            text = "€/hora por defecto al crear presupuestos nuevos.",
            color = OfficeColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Keeps only digits, commas and dots. Typing "-35€" leaves "35", so a minus sign can't be
        // entered, while several separators such as "1,2,3" can.
        OfficeFriendlyField(
            value = hourlyRateText.value,
            onValueChange = { hourlyRateText.value = it.filter { ch -> ch.isDigit() || ch == ',' || ch == '.' } },
            label = "Precio / hora (€)",
            leadingIcon = Icons.Outlined.Euro,
            modifier = Modifier.width(280.dp),
        )
    }
}

@Composable
private fun FlowRowScope.WeekdayFilters(
    workingWeekdays: MutableState<List<Int>>,
) {
    // Example: with [1, 3], clicking Vie gives [1, 3, 5]. Clicking Lun then gives [3, 5]. With
    // only [3], clicking Mié keeps [3]. Adding sorts the list, while removing keeps the existing
    // order.
    weekdayLabels.forEach { (day, label) ->
        val selected = day in workingWeekdays.value
        OfficeFilterPill(
            label = label,
            selected = selected,
            onClick = {
                val days = workingWeekdays.value
                // Toggles the day but never leaves the week without a working day.
                workingWeekdays.value = if (day in days) {
                    (days - day).takeIf { it.isNotEmpty() } ?: days
                } else {
                    (days + day).sorted()
                }
            },
            accent = OfficeColors.teal,
        )
    }
}

/**
 * The change happens only in the shared holder. Nothing is written to the repository until the
 * user saves.
 */
@Composable
private fun WorkingWeekdaysSection(workingWeekdays: MutableState<List<Int>>) {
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
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chips read and write workingWeekdays directly.
            WeekdayFilters(workingWeekdays)
        }
    }
}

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
    // Each field writes its holder directly with no trimming or validation. The IBAN, tax ID and
    // e-mail are saved exactly as typed.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsBlockTitle("Empresa / PDF")
        Text(
            "Datos que salen en el presupuesto (m\u00f3vil y futuros PDF de PC).",
            color = OfficeColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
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
            OfficeFriendlyField(
                iban.value,
                { iban.value = it },
                "IBAN",
                Icons.Outlined.AccountBalance,
                modifier = Modifier.weight(1f),
            )
        }
        // singleLine false with minLines 2 lets the footer hold line breaks, and these are saved
        // as part of the text.
        OfficeFriendlyField(
            pdfFooterNotes.value,
            { pdfFooterNotes.value = it },
            "Pie del PDF",
            Icons.AutoMirrored.Outlined.Notes,
            singleLine = false,
            minLines = 2,
        )
        // The caption under the title follows the switch state and shows the two PDF layouts the
        // flag chooses between.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text(
                    "Desglose de horas en el PDF",
                    color = OfficeColors.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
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

// Gestoría block of the desktop settings pane: name, email, phone, contact person and contact phone.
@Composable
private fun GestoriaSettingsBlock(
    gestoriaName: MutableState<String>,
    gestoriaEmail: MutableState<String>,
    gestoriaPhone: MutableState<String>,
    gestoriaContactPerson: MutableState<String>,
    gestoriaContactPhone: MutableState<String>,
) {
    // Parameter order here is name, email, phone, contact person, contact phone. Callers pass them
    // by position.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsBlockTitle("Gestoría")
        Text(
            "Contacto para facturas de proveedor (Gastos).",
            style = MaterialTheme.typography.bodySmall,
            color = OfficeColors.muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OfficeFriendlyField(
                value = gestoriaName.value,
                onValueChange = { gestoriaName.value = it },
                label = "Nombre gestoría",
                icon = Icons.Outlined.Storefront,
                modifier = Modifier.weight(1f),
            )
            OfficeFriendlyField(
                value = gestoriaEmail.value,
                onValueChange = { gestoriaEmail.value = it },
                label = "Email gestoría",
                icon = Icons.Outlined.Email,
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OfficeFriendlyField(
                value = gestoriaPhone.value,
                onValueChange = { gestoriaPhone.value = it },
                label = "Teléfono general",
                icon = Icons.Outlined.Phone,
                modifier = Modifier.weight(1f),
            )
            OfficeFriendlyField(
                value = gestoriaContactPerson.value,
                onValueChange = { gestoriaContactPerson.value = it },
                label = "Persona de contacto",
                icon = Icons.Outlined.Badge,
                modifier = Modifier.weight(1f),
            )
        }
        OfficeFriendlyField(
            value = gestoriaContactPhone.value,
            onValueChange = { gestoriaContactPhone.value = it },
            label = "Teléfono de la persona",
            icon = Icons.Outlined.Phone,
            modifier = Modifier.width(360.dp),
        )
    }
}

@Composable
internal fun SettingsBlockTitle(text: String) {
    // Shared heading style for every settings block. Being internal, it can also be used outside
    // this file within the module.
    Text(text = text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = OfficeColors.Ink)
}

/**
 * Muestra la tarifa para editarla: "45", "45,5" o vacio si no hay valor.
 * Nunca "45.0" como daria Double.toString().
 */
private fun formatRateForEdit(value: Double): String {
    // Zero and negative rates both show as an empty field.
    if (value <= 0.0) return ""
    // Redondeo a 2 decimales
    val rounded = ((value * 100.0).let { kotlin.math.round(it) } / 100.0)
    // A whole number is printed through Long, so 45.0 gives "45" and never "45.0".
    return if (rounded == rounded.toLong().toDouble()) {
        rounded.toLong().toString()
    } else {
        // Any other value gets a decimal comma, so 45.5 gives "45,5". This is the same separator
        // the save action turns back into a dot.
        rounded.toString().replace('.', ',')
    }
}

/**
 * Copies each emitted profile into the pane's editable field states.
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
) : FlowCollector<OfficeUserProfile> {
    /**
     * Example: the first emission is applied even if saving is already true. An emission that
     * arrives while a later save runs is skipped, and the typed values stay in the fields.
     */
    override suspend fun emit(profile: OfficeUserProfile) {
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
            loadedOnce.value = true
        }
        // Set after every emission, applied or skipped, so a skipped update still ends the
        // spinner.
        loading.value = false
    }
}

/**
 * Gives the flow's catch operator a named handler. The catch block passes its collector and the
 * exception to invoke.
 */
private class SettingsDesktopPaneErrorHandler(
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke(
        collector: FlowCollector<OfficeUserProfile>,
        e: Throwable,
    ) {
        // Uses a fixed message when the exception has none. The flow has ended at this point, so
        // the pane keeps its current field values and no longer receives updates.
        error.value = e.message ?: "No se pudo cargar el perfil"
        loading.value = false
    }
}

/**
 * Holds the save parameters for a single click. invoke does the validation and the repository
 * write in one suspend call.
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
        // saving is set first so that profile emissions arriving during the write don't replace
        // the edited values.
        saving.value = true
        error.value = null
        info.value = null
        // Accepts a decimal comma: " 35,50 " becomes "35.50", giving 35.5. A grouped value like
        // "1.234,5" becomes "1.234.5" and fails to parse. A blank field is a zero rate, the value
        // formatRateForEdit shows as blank.
        val rate =
            hourlyRateText.value.trim().replace(',', '.').ifBlank { "0" }.toDoubleOrNull()
        // A parse failure and a negative number give the same message. The early return resets
        // saving so the button works again.
        if ((rate == null) || (rate < 0.0)) {
            error.value = "Indica un precio/hora válido (ej. 35 o 35,50)."
            saving.value = false
            return
        }
        // The draft takes every holder's current value as it stands. The weekdays are sent as
        // held, sorted only if the chips added a day, and the rate is not rounded, so 35.555 is
        // stored as entered.
        val draft = OfficeUserProfile(
            email = email.value,
            displayName = displayName.value,
            gremio = gremio.value,
            hourlyRate = rate,
            workingWeekdays = workingWeekdays.value,
            businessName = businessName.value,
            taxId = taxId.value,
            businessAddress = businessAddress.value,
            businessCity = businessCity.value,
            businessPhone = businessPhone.value,
            businessEmail = businessEmail.value,
            iban = iban.value,
            pdfFooterNotes = pdfFooterNotes.value,
            pdfShowLaborHours = pdfShowLaborHours.value,
            gestoriaName = gestoriaName.value,
            gestoriaEmail = gestoriaEmail.value,
            gestoriaContactPerson = gestoriaContactPerson.value,
            gestoriaPhone = gestoriaPhone.value,
            gestoriaContactPhone = gestoriaContactPhone.value,
        )
        // The repository reports failure through a Result, so the failure is read with
        // exceptionOrNull instead of try/catch.
        val e = repo.saveOfficeSettings(draft).exceptionOrNull()
        if (e == null) {
            info.value = "Ajustes guardados"
        } else {
            error.value = e.message
        }
        // Reset on both success and failure, which enables the button again and lets later profile
        // emissions update the fields.
        saving.value = false
    }
}
