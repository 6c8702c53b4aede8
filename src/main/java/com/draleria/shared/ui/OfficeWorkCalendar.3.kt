/*
 * Draws a month calendar for choosing a work day: it hides non-working weekdays and marks the days
 * that jobs already occupy. CalendarGrid builds a Monday-first weekday header and then passes the
 * drawing of each day to OfficeMonthWeekGrid. For each date it decides from the occupied set and
 * the occupancy counts whether the day is free, occupied or in conflict. Only free working days
 * respond to clicks, which go out through onDayClick, and CompactLegend names the colours used in
 * compact mode.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.YearMonth

/**
 * Colour for occupied days: the compact fill, the compact text and the dot under the day number.
 */
private val DayOccupied    = Color(0xFF5B8C6A)

/**
 * Colour for conflict days, meaning occupied days with a count of two or more; it always wins over
 * the occupied colour.
 */
private val DayConflict    = Color(0xFF_C47B2B)

/**
 * A day counts as blocked only when it is in occupied, and occupancy alone never blocks it. A
 * blocked day with no occupancy entry counts as 0, so it shows as occupied but not as a conflict.
 * Blocked days get no click handler and are drawn at full opacity, while free days are drawn at
 * 0.94.
 */
@Composable
private fun CalendarGrid(
    yearMonth: YearMonth,
    // Días de la semana laborables; el resto de celdas queda vacío.
    workingWeekdays: List<Int>,
    occupied: Set<CivilDate>,
    occupancy: Map<CivilDate, Int>,
    selectedDay: CivilDate?,
    today: CivilDate,
    compact: Boolean,
    onDayClick: (CivilDate) -> Unit,
) {
    // The gap and the height go to the shared grid, so compact mode shrinks the whole month and
    // not only the text.
    val cellGap = if (compact) 2.dp else 4.dp
    // Altura fija igual en todas las celdas; más fina en modo compact.
    val cellHeight = if (compact) 28.dp else 40.dp

    // Cabecera de días de la semana.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Seven single-letter labels starting on Monday, each with weight 1f, so they split the
        // row width equally.
        listOf("L", "M", "X", "J", "V", "S", "D").forEach { label ->
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = OfficeColors.muted,
                fontSize = if (compact) 10.sp else 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    Spacer(Modifier.height(if (compact) 2.dp else 6.dp))
    // Rejilla mensual compartida (OfficeMonthWeekGrid) con showAll=false.
    OfficeMonthWeekGrid(
        yearMonth = yearMonth,
        showAll = false,
        cellHeight = cellHeight,
        cellGap = cellGap,
        dayContent = { day ->
            // Días no laborables: celda vacía y sin interacción.
            if (day.weekday() !in workingWeekdays) return@OfficeMonthWeekGrid

            val aboutToday = day == today
            val selectedPill = selectedDay == day || aboutToday
            val blocked = day in occupied
            val conflict = blocked && (occupancy[day] ?: 0) >= 2
            val clickable = !blocked
            val dayBg = when {
                // The first matching branch wins, so a selected day or today is never tinted as
                // occupied or conflict. For example, today with occupancy 3 in compact mode gets
                // focalWash, not the conflict tint. Outside compact mode the selection is shown
                // with a border instead of a fill.
                selectedPill ->
                    if (compact) OfficeColors.focalWash else Color.Transparent
                // Conflict must come before blocked, because every conflict day is also blocked.
                conflict && compact -> DayConflict.copy(alpha = 0.16f)
                blocked && compact -> DayOccupied.copy(alpha = 0.16f)
                // Libre (compact): teal tintado al 0,16; en no-compact sin fondo.
                !blocked && compact ->
                    OfficeColors.teal.copy(alpha = 0.16f)
                else -> Color.Transparent
            }

            val dayTextColor = when {
                // Same order as the background: selection first, then conflict, then occupied,
                // then free. Outside compact mode every day uses ink.
                compact && selectedPill -> OfficeColors.focalDeep
                compact && conflict -> DayConflict
                compact && blocked -> DayOccupied
                // Día libre en compact: teal sin transparencia.
                compact && !blocked -> OfficeColors.teal
                else -> OfficeColors.ink
            }
            Column(
                // compact: celda rotada 45° (rombo).
                modifier = Modifier
                    .fillMaxSize()
                    .background(dayBg, if (compact) RoundedCornerShape(3.dp) else RoundedCornerShape(8.dp))
                    .let { if (compact) it.rotate(45f) else it }
                    .then(
                        if (selectedPill && !compact)
                            Modifier.border(1.2.dp, OfficeColors.ink, RoundedCornerShape(8.dp))
                        else Modifier,
                    )
                    .alpha(if (blocked || !clickable) 1f else 0.94f)
                    .then(
                        if (clickable)
                            Modifier.clickable { onDayClick(day) }
                        else Modifier,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The number turns ExtraBold for the selected day and for today alike.
                Text(
                    text = day.dayOfMonth().toString(),
                    color = dayTextColor,
                    fontWeight = if (selectedPill) FontWeight.ExtraBold else FontWeight.Bold,
                    fontSize = if (compact) 10.sp else 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.CenterVertically),
                )
                // Occupied days always get a small dot under the number, in the conflict colour
                // when the count is 2 or more. Outside compact mode this dot is the only occupancy
                // mark, because those cells have no colour fill.
                if (blocked) {
                    Spacer(Modifier.height(if (compact) 1.dp else 3.dp))
                    Box(
                        modifier = Modifier
                            .size(if (compact) 5.dp else 5.dp)
                            .background(
                                if (conflict) DayConflict else DayOccupied,
                                CircleShape,
                            ),
                    )
                }
            }
        },
    )
}

/**
 * Legend for the compact grid: one entry each for free, occupied and multi-job days, with the same
 * colours as the cells.
 */
@Composable
private fun CompactLegend() {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The free entry uses teal at alpha 0.22, slightly stronger than the 0.16 fill the grid
        // gives free days.
        LegendDot(OfficeColors.teal.copy(alpha = 0.22f), "Libre")
        LegendDot(DayOccupied, "Obra")
        LegendDot(DayConflict, "Varias")
    }
}
