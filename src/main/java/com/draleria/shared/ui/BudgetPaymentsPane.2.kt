/*
 * Shared building blocks for a payments pane: a full-width label/value summary row,
 * danger-coloured button colours, and a euro formatter that rounds amounts to cents.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.draleria.shared.data.formatBudgetDecimal

/**
 * Puts the muted label on the left and the value on the right, both aligned to the top; bold
 * raises both font weights one step, so the value always stays heavier than the label.
 */
@Composable
private fun PaymentSummaryRow(
    label: String,
    value: String,
    bold: Boolean = false,
    valueColor: Color = OfficeColors.ink,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = OfficeColors.muted,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            value,
            color = valueColor,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * It is composable because ButtonDefaults.buttonColors reads the theme; it gives a danger
 * background with white content.
 */
@Composable
private fun ButtonDefaultsDanger() =
    ButtonDefaults.buttonColors(containerColor = OfficeColors.danger, contentColor = Color.White)

// Rounds to cents; whole amounts are shown without decimals.
private fun formatEuro(value: Double): String {
    // For example, 12.3456 becomes 1234.56, rounds to 1235, then divides back to 12.35.
    val cleaned = kotlin.math.round(value * 100.0) / 100.0
    // A whole result such as 20.0 prints as "20 €"; fractional values go through
    // formatBudgetDecimal.
    return "${
        if (cleaned % 1.0 == 0.0) cleaned.toInt().toString() else formatBudgetDecimal(
            cleaned,
        )
    } €"
}
