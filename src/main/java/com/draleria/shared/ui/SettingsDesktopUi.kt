package com.draleria.shared.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draleria.shared.data.OfficeProfileRepository

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

private val PrivacyUrl = "https://office-app.example/privacidad.html"

private val AccountDeletionUrl = "https://office-app.example/eliminar-cuenta.html"

private val ContactEmail = "info@office-app.example"

private val ContactMailto = "mailto:info@office-app.example"

/**
 * Day numbers 1 to 7 paired with their one-letter labels, in the order the weekday buttons are
 * drawn.
 */
private val weekdayLabels = listOf(1 to "L", 2 to "M", 3 to "X", 4 to "J", 5 to "V", 6 to "S", 7 to "D")

@Composable
fun SettingsDesktopPane() {
    // Remembered so recompositions reuse one repository instance instead of building a new one
    // each time.
    val repo = remember { OfficeProfileRepository() }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var loadedOnce by remember { mutableStateOf(false) }

    var email by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var gremio by remember { mutableStateOf("") }
    var hourlyRateText by remember { mutableStateOf("") }
    // Defaults to days 1 to 5 until the first profile arrives. The list is kept sorted ascending
    // and never empty.
    var workingWeekdays by remember { mutableStateOf(listOf(1, 2, 3, 4, 5)) }
    var businessName by remember { mutableStateOf("") }
    var taxId by remember { mutableStateOf("") }
    var businessAddress by remember { mutableStateOf("") }
    var businessCity by remember { mutableStateOf("") }
    var businessPhone by remember { mutableStateOf("") }
    var businessEmail by remember { mutableStateOf("") }
    var iban by remember { mutableStateOf("") }
    var pdfFooterNotes by remember { mutableStateOf("") }
    var pdfShowLaborHours by remember { mutableStateOf(true) }
    var gestoriaName by remember { mutableStateOf("") }
    var gestoriaEmail by remember { mutableStateOf("") }
    var gestoriaContactPerson by remember { mutableStateOf("") }
    var gestoriaPhone by remember { mutableStateOf("") }
    var gestoriaContactPhone by remember { mutableStateOf("") }

    // The Unit key runs this collection once per time the pane enters composition. It is cancelled
    // when the pane leaves.
    LaunchedEffect(Unit) {
        // A failing flow still clears the loading state, so the pane shows the error instead of
        // spinning forever.
        repo.observeProfile()
            .catch { error = it.message ?: "No se pudo cargar el perfil"; loading = false }
            .collect { p ->
                if (!loadedOnce || !saving) {
                    // The first emission always fills the fields. After that, emissions that
                    // arrive while a save is in flight are skipped, so values the user is saving
                    // are not overwritten mid-request.
                    loadedOnce = true
                    email = p.email
                    displayName = p.displayName.orEmpty()
                    gremio = p.gremio.orEmpty()
                    // The stored rate is a Double but the field holds whole euros, so decimals are
                    // truncated: 42.7 shows as "42". A null rate shows as an empty field.
                    hourlyRateText = p.hourlyRateEur?.toInt()?.toString() ?: ""
                    workingWeekdays = p.workingWeekdays
                    businessName = p.businessName.orEmpty()
                    taxId = p.taxId.orEmpty()
                    businessAddress = p.businessAddress.orEmpty()
                    businessCity = p.businessCity.orEmpty()
                    businessPhone = p.businessPhone.orEmpty()
                    businessEmail = p.businessEmail.orEmpty()
                    iban = p.iban.orEmpty()
                    pdfFooterNotes = p.pdfFooterNotes.orEmpty()
                    pdfShowLaborHours = p.pdfShowLaborHours
                    gestoriaName = p.gestoriaName.orEmpty()
                    gestoriaEmail = p.gestoriaEmail.orEmpty()
                    gestoriaContactPerson = p.gestoriaContactPerson.orEmpty()
                    gestoriaPhone = p.gestoriaPhone.orEmpty()
                    gestoriaContactPhone = p.gestoriaContactPhone.orEmpty()
                }
                // Runs on every emission, including skipped ones, so the spinner clears once any
                // profile value has arrived.
                loading = false
            }
    }

    Column(Modifier.fillMaxSize()) {
        OfficePageHeader(
            title = "Ajustes de oficina",
            subtitle = "Tarifa, empresa para PDF, días laborables y gestoría · mismos datos que en el móvil",
        ) {
            // Composition locals can only be read in composable scope, so the handler is captured
            // here rather than inside the click lambdas.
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
                // Opens the mail client through the mailto URI. The plain address is shown as text
                // at the bottom of the pane.
                OutlinedButton(
                    onClick = { uriHandler.openUri(ContactMailto) },
                    border = BorderStroke(1.dp, OfficeColors.panelBorder),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = OfficeColors.teal),
                ) { Text("Contacto") }
                // Disabled while loading so an empty form cannot be saved over the stored profile
                // before it arrives. Disabled while saving so a request cannot be sent twice.
                UiActionButton(
                    text = if (saving) "Guardando…" else "Guardar ajustes",
                    enabled = !saving && !loading,
                    onClick = {
                        error = null
                        info = null
                        val rate = hourlyRateText.trim().toIntOrNull()
                        if (hourlyRateText.isNotBlank() && rate == null) {
                            // The input filter allows only digits, so this branch is reached when
                            // the number is too large for an Int, e.g. "99999999999". A blank
                            // field is valid and clears the rate, because null is sent.
                            error = "La tarifa debe ser un número entero (€/h)"
                            return@UiActionButton
                        }
                        saving = true
                        scope.launch {
                            // Only gremio turns blank into null. The other text fields are sent as
                            // typed, empty strings included. The email is read-only here and is
                            // not part of the update.
                            repo.updateProfile(
                                displayName = displayName,
                                gremio = gremio.ifBlank { null },
                                hourlyRateEur = rate?.toDouble(),
                                workingWeekdays = workingWeekdays,
                                businessName = businessName,
                                taxId = taxId,
                                businessAddress = businessAddress,
                                businessCity = businessCity,
                                businessPhone = businessPhone,
                                businessEmail = businessEmail,
                                iban = iban,
                                pdfFooterNotes = pdfFooterNotes,
                                pdfShowLaborHours = pdfShowLaborHours,
                                gestoriaName = gestoriaName,
                                gestoriaEmail = gestoriaEmail,
                                gestoriaContactPerson = gestoriaContactPerson,
                                gestoriaPhone = gestoriaPhone,
                                gestoriaContactPhone = gestoriaContactPhone,
                            ).onSuccess {
                                // Both outcomes reset saving, which re-enables the button and lets
                                // later profile emissions update the fields again.
                                saving = false
                                info = "Ajustes guardados"
                            }.onFailure { e ->
                                saving = false
                                error = e.message ?: "No se pudo guardar"
                            }
                        }
                    },
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // Info and error are both cleared at the start of each save attempt, so only the latest
        // outcome is shown.
        info?.let { Text(it, color = OfficeColors.teal, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.height(6.dp)) }
        error?.let { Text(it, color = OfficeColors.danger, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.height(6.dp)) }

        if (loading) {
            // The weight makes the spinner fill the height left below the header and messages.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = OfficeColors.teal)
            }
        } else {
            // Only this column scrolls. Because of its weight, the header with the save button
            // stays fixed above it.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                OfficePanel(Modifier.fillMaxWidth()) {
                    Text("Cuenta y jornada", color = OfficeColors.textStrong, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Shown for reference only. The empty change handler and the disabled state
                    // keep it from being edited.
                    UiTextField(email, {}, label = "Email", enabled = false, modifier = Modifier.fillMaxWidth())
                    Spacer(modifier = Modifier.height(10.dp))
                    UiTextField(displayName, { displayName = it }, label = "Nombre operativo", modifier = Modifier.fillMaxWidth())
                    Spacer(modifier = Modifier.height(10.dp))
                    UiTextField(gremio, { gremio = it }, label = "Gremio", modifier = Modifier.fillMaxWidth())
                }

                OfficePanel(Modifier.fillMaxWidth()) {
                    Text("Tarifa horaria", color = OfficeColors.textStrong, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "Mano de obra en presupuestos y previsión de ingresos de ventas",
                        color = OfficeColors.textMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Non-digits are dropped as they are typed, so "45,5" becomes "455". Decimal
                    // rates cannot be entered from this pane.
                    UiTextField(
                        hourlyRateText,
                        { hourlyRateText = it.filter { ch -> ch.isDigit() } },
                        label = "€/h",
                        modifier = Modifier.fillMaxWidth(0.45f),
                    )
                }

                OfficePanel(Modifier.fillMaxWidth()) {
                    Text("Días laborables", color = OfficeColors.textStrong, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "Horas semanales/mensuales reales (mín. 1 día)",
                        color = OfficeColors.textMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        weekdayLabels.forEach { (day, label) ->
                            val selected = day in workingWeekdays
                            // `selected` is computed at composition. The click builds a new list
                            // from the current state, so Compose sees a new value and recomposes.
                            OutlinedButton(
                                onClick = {
                                    val next = workingWeekdays.toMutableList()
                                    if (selected) {
                                        // Deselecting the only remaining day is ignored, which
                                        // keeps at least one working day as the panel subtitle
                                        // states.
                                        if (next.size > 1) next.remove(day)
                                    } else {
                                        next.add(day)
                                        // Sorting after an add keeps the list ascending, e.g.
                                        // adding 6 to [1, 2, 7] gives [1, 2, 6, 7].
                                        next.sort()
                                    }
                                    workingWeekdays = next
                                },
                                border = BorderStroke(
                                    1.dp,
                                    if (selected) OfficeColors.amber else OfficeColors.panelBorder,
                                ),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = if (selected) OfficeColors.amber else OfficeColors.textStrong,
                                ),
                            ) { Text(label) }
                        }
                    }
                }

                OfficePanel(Modifier.fillMaxWidth()) {
                    Text("Datos de empresa (PDF)", color = OfficeColors.textStrong, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Cabecera y pie de presupuestos y facturas", color = OfficeColors.textMuted, style = MaterialTheme.typography.labelMedium)
                    Spacer(modifier = Modifier.height(12.dp))
                    val cols = 2
                    FlowRow(cols = cols, modifier = Modifier.fillMaxWidth(), hGap = 12.dp, vGap = 10.dp) {
                        UiTextField(businessName, { businessName = it }, label = "Nombre o razón social", modifier = Modifier.fillMaxWidth())
                        UiTextField(taxId, { taxId = it }, label = "NIF / CIF", modifier = Modifier.fillMaxWidth())
                        UiTextField(businessAddress, { businessAddress = it }, label = "Dirección fiscal", modifier = Modifier.fillMaxWidth())
                        UiTextField(businessCity, { businessCity = it }, label = "Localidad", modifier = Modifier.fillMaxWidth())
                        UiTextField(businessPhone, { businessPhone = it }, label = "Teléfono", modifier = Modifier.fillMaxWidth())
                        UiTextField(businessEmail, { businessEmail = it }, label = "Email de empresa", modifier = Modifier.fillMaxWidth())
                        UiTextField(iban, { iban = it }, label = "IBAN (pie de PDF)", modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    UiTextField(
                        pdfFooterNotes,
                        { pdfFooterNotes = it },
                        label = "Notas al pie del PDF",
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(pdfShowLaborHours, { pdfShowLaborHours = it })
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            "Mostrar horas y €/h en mano de obra",
                            color = OfficeColors.textStrong,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                OfficePanel(Modifier.fillMaxWidth()) {
                    Text("Gestoría", color = OfficeColors.textStrong, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "Envío rápido del modelo trimestral en PDF desde la pestaña Informes",
                        color = OfficeColors.textMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    val cols = 2
                    FlowRow(cols = cols, modifier = Modifier.fillMaxWidth(), hGap = 12.dp, vGap = 10.dp) {
                        UiTextField(gestoriaName, { gestoriaName = it }, label = "Nombre gestoría", modifier = Modifier.fillMaxWidth())
                        UiTextField(gestoriaEmail, { gestoriaEmail = it }, label = "Email gestoría", modifier = Modifier.fillMaxWidth())
                        UiTextField(gestoriaPhone, { gestoriaPhone = it }, label = "Teléfono gestoría", modifier = Modifier.fillMaxWidth())
                        UiTextField(gestoriaContactPerson, { gestoriaContactPerson = it }, label = "Persona de contacto", modifier = Modifier.fillMaxWidth())
                        UiTextField(gestoriaContactPhone, { gestoriaContactPhone = it }, label = "Móvil contacto", modifier = Modifier.fillMaxWidth())
                    }
                }

                OfficePanel(Modifier.fillMaxWidth()) {
                    Text(ContactEmail, color = OfficeColors.textMuted, style = MaterialTheme.typography.labelMedium)
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun FlowRow(
    cols: Int,
    modifier: Modifier = Modifier,
    hGap: androidx.compose.ui.unit.Dp,
    vGap: androidx.compose.ui.unit.Dp,
    content: @Composable () -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(vGap)) {
        val children = content
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(hGap)) {
            children()
        }
    }
}
