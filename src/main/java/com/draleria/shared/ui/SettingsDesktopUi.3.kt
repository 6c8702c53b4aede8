package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Euro
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Days run 1 for Monday to 7 for Sunday, and this list order sets the order of the filter pills.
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
        // Only digits, ',' and '.' survive each edit, so pasting "45 €/h" leaves "45"; both
        // separators are kept for decimal input.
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
    weekdayLabels.forEach { (day, label) ->
        val selected = day in workingWeekdays.value
        // Adding a day re-sorts the list, so [1, 2, 5] plus 3 is stored as [1, 2, 3, 5]; removing
        // keeps the existing order.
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
