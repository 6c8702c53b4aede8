package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Gestoría block of the desktop settings pane: name, email, phone, contact person and contact phone.
@Composable
private fun GestoriaSettingsBlock(
    gestoriaName: MutableState<String>,
    gestoriaEmail: MutableState<String>,
    gestoriaPhone: MutableState<String>,
    gestoriaContactPerson: MutableState<String>,
    gestoriaContactPhone: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsBlockTitle("Gestoría")
        Text(
            "Contacto para facturas de proveedor (Gastos).",
            style = MaterialTheme.typography.bodySmall,
            color = OfficeColors.muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both fields take weight(1f), so they split the row's width evenly after the 12 dp
            // gap. A width set on either one would make the split uneven.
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
        // This field sits in the Column, not a Row, so weight(1f) here would weigh height instead
        // of width. A fixed 360 dp keeps it about as wide as one half of the rows above.
        OfficeFriendlyField(
            value = gestoriaContactPhone.value,
            onValueChange = { gestoriaContactPhone.value = it },
            label = "Teléfono de la persona",
            icon = Icons.Outlined.Phone,
            modifier = Modifier.width(360.dp),
        )
    }
}
