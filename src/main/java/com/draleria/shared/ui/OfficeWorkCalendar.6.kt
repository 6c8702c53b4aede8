/*
 * Draws small calendar pieces: a colored legend marker with a label, left and right month arrows,
 * and a single day cell. CalendarCell turns a nullable date into an OfficeDayCell by checking
 * WorkSchedule for working days and reading per-day job counts and the occupied set. Colors come
 * from OfficeColors.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.WorkSchedule

// This file holds a part of the calendar: a legend dot, the previous and next
// month arrow icons, and the composable that draws one calendar cell.
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8dp circle and 3dp spacer keep each marker tight against its label.
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(3.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, color = OfficeColors.muted, fontSize = 10.sp)
    }
}

@Composable
private fun PreviousMonthIcon(compact: Boolean) {
    // The compact flag shrinks the arrow from 24dp to 20dp; the Spanish contentDescription is what
    // screen readers announce.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "Mes anterior",
        modifier = Modifier.size(if (compact) 20.dp else 24.dp),
        tint = OfficeColors.ink,
    )
}

@Composable
private fun NextMonthIcon(compact: Boolean) {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = "Mes siguiente",
        modifier = Modifier.size(if (compact) 20.dp else 24.dp),
        tint = OfficeColors.ink,
    )
}

/**
 * Needs BoxScope, so it is drawn inside a caller's Box.
 */
@Composable
private fun BoxScope.CalendarCell(
    date: CivilDate?,
    workingWeekdays: List<Int>,
    occupancy: Map<CivilDate, Int>,
    occupied: Set<CivilDate>,
    selectedDay: CivilDate?,
    today: CivilDate?,
    compact: Boolean,
    onDayClick: (CivilDate) -> Unit,
) {
    // A null date draws nothing, so the enclosing Box stays empty.
    if (date == null) return
    val isWorking = WorkSchedule.isWorkingDay(date, workingWeekdays)
    // A date missing from occupancy counts as 0 jobs. Two or more jobs set isConflict; one job
    // does not. Occupancy is read separately from the occupied set.
    val jobs = occupancy[date] ?: 0
    // Keyed on onDayClick and date, so the click lambda is rebuilt only when one of them changes.
    val cellClick = remember(onDayClick, date) { { onDayClick(date) } }
    OfficeDayCell(
        day = date.day,
        isWorking = isWorking,
        isOccupied = date in occupied,
        isConflict = jobs > 1,
        isSelected = date == selectedDay,
        isToday = date == today,
        compact = compact,
        onClick = cellClick,
    )
}
