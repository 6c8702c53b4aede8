/*
 * Draws one clickable day cell of a month calendar, picking its fill, text colour, weight and
 * border from the state flags passed in. The flags are ranked: selection outranks conflict, which
 * outranks occupied, which outranks non-working. So a selected day with overlapping jobs still
 * shows the teal fill.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colores de estado de celda.
private val DayOccupied = Color(0xFF5B8C6A) // ya hay un trabajo
private val DayConflict = Color(0xFFC47B2B) // solape de trabajos
private val DayNonWorking = Color(0xFFE8ECEE) // gris muy claro: no laborable

@Composable
private fun OfficeDayCell(
    day: Int,
    isWorking: Boolean,
    isOccupied: Boolean,
    isConflict: Boolean,
    isSelected: Boolean,
    isToday: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
) {
    // The first matching flag wins. A non-working day that is occupied shows the occupied green,
    // not grey, and an ordinary working day gets a faint teal tint at 14% alpha.
    val bg = when {
        isSelected -> OfficeColors.Teal
        isConflict -> DayConflict.copy(alpha = 0.9f)
        isOccupied -> DayOccupied.copy(alpha = 0.85f)
        !isWorking -> DayNonWorking
        else -> OfficeColors.Teal.copy(alpha = 0.14f)
    }
    // White text is used on every strong fill, while non-working days fade the muted colour
    // further to 55% alpha.
    val fg = when {
        isSelected || isOccupied || isConflict -> Color.White
        !isWorking -> OfficeColors.Muted.copy(alpha = 0.55f)
        else -> OfficeColors.Ink
    }
    val shape = RoundedCornerShape(if (compact) 6.dp else 10.dp)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(bg)
            .then(
                if (isToday && !isSelected) {
                    // Today's copper border is drawn only while the cell is unselected. It reuses
                    // the clip shape so the stroke follows the rounded corners.
                    Modifier.border(if (compact) 1.5.dp else 2.dp, OfficeColors.Copper, shape)
                } else Modifier
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Today's number turns copper only on an unselected, unoccupied working day. On the green
        // and grey fills it keeps fg instead.
        Text(
            text = day.toString(),
            color = if (isToday && !isOccupied && !isSelected &&
                isWorking
            )
                OfficeColors.Copper else fg,
            fontSize = if (compact) 11.sp else 14.sp,
            fontWeight = if (isToday || isSelected || isConflict)
                FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelMedium,
        )
        // The "!" badge appears only in the full-size layout. In compact mode a conflict shows
        // only through the orange fill and bold weight.
        if (isConflict && !compact) {
            Text(
                text = "!",
                modifier = Modifier.align(Alignment.TopEnd).padding(2.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
