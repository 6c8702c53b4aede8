/*
 * Renders a card that shows one month of accepted jobs: a header with the month's job count, a
 * month switcher, a day grid with a legend, and a job list. The function derives the occupied
 * days, the per-day occupancy counts and the month's jobs from the job list through WorkSchedule,
 * then hands them to CalendarGrid. The caller owns all state: the shown month and the selected day
 * come in as parameters, and taps go back out through callbacks, so nothing here changes until the
 * caller passes new values. The compact flag switches between a side-by-side layout with a
 * height-capped, scrolling list and a stacked full layout.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.ScheduledJob
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.YearMonth

// The office work calendar card: month header, day grid and job list,
// in its compact and full layouts.

private val DayOccupied = Color(
    red = 0x5B.toFloat() / 255f,
    green = 0x8C.toFloat() / 255f,
    blue = 0x6A.toFloat() / 255f,
)
private val DayConflict = Color(
    red = 0xC4.toFloat() / 255f,
    green = 0x7B.toFloat() / 255f,
    blue = 0x2B.toFloat() / 255f,
)
private val DayNonWorking = Color(
    red = 0xE8.toFloat() / 255f,
    green = 0xEC.toFloat() / 255f,
    blue = 0xEE.toFloat() / 255f,
)

/**
 * selectedDay chooses what the job list shows: when it is null the list holds every job
 * overlapping yearMonth, otherwise only the jobs occupying that day. When onJobClick is null, job
 * rows get no click handler.
 */
@Composable
fun OfficeWorkCalendarCard(
    yearMonth: YearMonth,
    workingWeekdays: List<Int>,
    jobs: List<ScheduledJob>,
    selectedDay: CivilDate?,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onDayClick: (CivilDate) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = true,
    onJobClick: ((ScheduledJob) -> Unit)? = null,
) {
    // The occupied set and the occupancy counts for the grid come from the full jobs list rather
    // than from monthJobs, and they are recomputed on every recomposition.
    val occupied = WorkSchedule.occupiedSet(jobs)
    val occupancy = WorkSchedule.occupancyCount(jobs)
    val monthJobs = WorkSchedule.jobsOverlappingMonth(jobs, yearMonth)
    // today is read anew on each recomposition and not remembered, so the grid's highlight of
    // today follows the date at the last recomposition.
    val today = CivilDate.today()
    // Filtering by membership in occupiedDays lists a multi-day job under every day it covers.
    // When no day is selected this is empty, and detailJobs falls back to monthJobs.
    val dayJobs = if (selectedDay != null) {
        jobs.filter { selectedDay in it.occupiedDays }
    } else {
        emptyList()
    }

    // For a selected day with two jobs the title is the short date followed by " · 2 obras"; with
    // none it ends in " · Sin obras". With no selection and three jobs this month it reads "Este
    // mes · 3".
    val detailTitle = if (selectedDay != null) {
        val n = dayJobs.size
        "${WorkSchedule.formatShort(selectedDay)}${
            when (n) {
                0 -> " · Sin obras"
                1 -> " · 1 obra"
                else -> " · $n obras"
            }
        }"
    } else {
        "Este mes · ${monthJobs.size}"
    }

    val detailJobs = if (selectedDay != null) dayJobs else monthJobs

    // The compact card uses the package's shared officeCardShape, and the full card uses 16dp
    // rounded corners. Both layouts pass their shape through officeCardChrome.
    val cardShape =
        if (compact) officeCardShape else RoundedCornerShape(16.dp)

    Column(
        modifier = modifier
            .officeCardChrome(shape = cardShape)
            .padding(
                horizontal = if (compact) 12.dp else 22.dp,
                vertical = if (compact) 12.dp else 20.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 14.dp),
    ) {
        // The title column takes weight 1f, so the job count is pushed to the right edge however
        // long the titles are.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "AGENDA",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.8.sp,
                    color = OfficeColors.muted,
                )
                Text(
                    text = "Trabajos aceptados",
                    style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                    color = OfficeColors.ink,
                )
            }
            // An empty month shows "0 obras", but any other month shows only the bare number, for
            // example "5".
            Text(
                text = if (monthJobs.isEmpty()) "0 obras" else "${monthJobs.size}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                color = OfficeColors.muted,
            )
        }

        // The arrows only invoke the callbacks; the label changes only when the caller supplies a
        // new yearMonth.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onPreviousMonth,
                modifier = Modifier.size(if (compact) 32.dp else 40.dp),
            ) {
                PreviousMonthIcon(compact)
            }
            Text(
                text = yearMonth.label(),
                style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = OfficeColors.ink,
            )
            IconButton(
                onClick = onNextMonth,
                modifier = Modifier.size(if (compact) 32.dp else 40.dp),
            ) {
                NextMonthIcon(compact)
            }
        }

        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights 1.15 and 1 give the grid 1.15/2.15, about 53%, of the width left
                // after the 10dp gap, and the list gets the rest.
                Column(modifier = Modifier.weight(1.15f)) {
                    CalendarGrid(
                        yearMonth = yearMonth,
                        workingWeekdays = workingWeekdays,
                        occupied = occupied,
                        occupancy = occupancy,
                        selectedDay = selectedDay,
                        today = today,
                        compact = true,
                        onDayClick = onDayClick,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    CompactLegend()
                }
                // The list is capped at 220dp and scrolls inside that height. rememberScrollState
                // keeps the scroll offset across recompositions.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = detailTitle,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = OfficeColors.ink,
                    )
                    // The compact empty message depends on the selection: one text for a day with
                    // no jobs, another for a month with none.
                    if (detailJobs.isEmpty()) {
                        Text(
                            text = if (selectedDay != null) "Sin obras este día." else "Sin obras este mes.",
                            style = MaterialTheme.typography.bodySmall,
                            color = OfficeColors.muted,
                        )
                    } else {
                        // remember(cb, job) keeps the same click lambda for a row while neither
                        // the callback nor the job changes, so each OfficeJobRow gets a stable
                        // onClick. A null onJobClick passes null straight through.
                        detailJobs.forEach { job ->
                            OfficeJobRow(
                                job = job,
                                compact = true,
                                onClick = onJobClick?.let { cb -> remember(cb, job) { { cb(job) } } },
                            )
                        }
                    }
                }
            }
        } else {
            // The full layout stacks the grid, the legend and the list with no height cap, so
            // every listed job takes space in the card.
            CalendarGrid(
                yearMonth = yearMonth,
                workingWeekdays = workingWeekdays,
                occupied = occupied,
                occupancy = occupancy,
                selectedDay = selectedDay,
                today = today,
                compact = false,
                onDayClick = onDayClick,
            )
            CompactLegend()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = detailTitle,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = OfficeColors.ink,
                )
                // Unlike the compact layout, the full layout shows a single empty message whether
                // or not a day is selected.
                if (detailJobs.isEmpty()) {
                    Text(
                        text = "No hay obras programadas.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = OfficeColors.muted,
                    )
                } else {
                    // The click lambdas are remembered per job here as in the compact list, with
                    // the rows drawn in their non-compact form.
                    detailJobs.forEach { job ->
                        OfficeJobRow(
                            job = job,
                            compact = false,
                            onClick = onJobClick?.let { cb -> remember(cb, job) { { cb(job) } } },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Builds a Compose month calendar: WorkSchedule's days are prefixed with blank slots, cut into
 * rows of seven, and each slot goes to the caller's content lambda inside an equal-width Box. Rows
 * either take the fixed cellHeight or, with flexibleHeight, split the available height equally.
 */
// Lays out one month as a grid of weeks, with each day cell drawn through the supplied content.
// Empty cells before the first day and after the last one get a null date.
@Composable
fun OfficeMonthWeekGrid(
    yearMonth: YearMonth,
    modifier: Modifier = Modifier,
    flexibleHeight: Boolean = false,
    cellHeight: Dp = 36.dp,
    cellGap: Dp = 4.dp,
    content: @Composable BoxScope.(CivilDate?) -> Unit
) {
    val days = WorkSchedule.daysInMonth(yearMonth)
    val leadingEmptyCells = WorkSchedule.leadingEmptyCells(yearMonth)
    // Blank slots come first so day one falls in the column WorkSchedule reports; e.g. 3 leading
    // blanks plus 30 days gives 33 cells.
    val cells = List<CivilDate?>(leadingEmptyCells) { null } + days
    // Those 33 cells become four full weeks and a last week of only 5 cells.
    val weeks = cells.chunked(7)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(cellGap)
    ) {
        // With flexibleHeight each week takes an equal weighted share of the Column, so the Column
        // needs a bounded height.
        weeks.forEach { week ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (flexibleHeight) Modifier.weight(1f) else Modifier.height(cellHeight)),
                horizontalArrangement = Arrangement.spacedBy(cellGap),
                verticalAlignment = Alignment.Top
            ) {
                week.forEach { date ->
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentAlignment = Alignment.Center
                    ) {
                        content(date)
                    }
                }
                // Pads a short final week with null cells (2 in the 33-cell example) so its
                // columns keep the same width as full weeks.
                repeat(7 - week.size) {
                    Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        content(null)
                    }
                }
            }
        }
    }
}

/*
 * Draws the month calendar of the card: CalendarGrid builds a Monday-first weekday header and then
 * passes the drawing of each day to OfficeMonthWeekGrid, which hands it to CalendarCell. Every day
 * responds to clicks, which go out through onDayClick, and CompactLegend names the colours used in
 * compact mode.
 */
@Composable
private fun CalendarGrid(
    yearMonth: YearMonth,
    // Días de la semana laborables; el resto de celdas se pinta en gris.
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
    // Rejilla mensual compartida (OfficeMonthWeekGrid); CalendarCell dibuja cada día.
    OfficeMonthWeekGrid(
        yearMonth = yearMonth,
        cellHeight = cellHeight,
        cellGap = cellGap,
    ) { day ->
        CalendarCell(day, workingWeekdays, occupancy, occupied, selectedDay, today, compact, onDayClick)
    }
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

/*
 * Draws one clickable day cell of a month calendar, picking its fill, text colour, weight and
 * border from the state flags passed in. The flags are ranked: selection outranks conflict, which
 * outranks occupied, which outranks non-working. So a selected day with overlapping jobs still
 * shows the teal fill.
 */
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

/*
 * Renders one scheduled job as a card in one of two densities. The compact flag switches the
 * corner radius, padding, title style and date line together. The full form shows formatted start
 * and end dates plus a day count, and the compact form shows short dates only. Dates are formatted
 * by WorkSchedule, and the card reacts to taps only when a click handler is supplied.
 */
// Draws one scheduled job as a tinted card with its title, client name and schedule line.
@Composable
private fun OfficeJobRow(
    job: ScheduledJob,
    compact: Boolean,
    onClick: (() -> Unit)? = null,
) {
    // Modifier order matters here. Clipping before the background keeps the tint inside the
    // rounded corners. Putting clickable before padding makes the whole card, padding included,
    // the tap target. A null handler adds an empty Modifier, so the card gets no ripple or click
    // semantics.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(if (compact) 6.dp else 10.dp))
            .background(OfficeColors.Mist.copy(alpha = 0.65f))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(
                horizontal = if (compact) 8.dp else 12.dp,
                vertical = if (compact) 6.dp else 10.dp
            ),
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        // Title and client are held to one line with an ellipsis so every card keeps the same
        // height in a list.
        Text(
            text = job.title,
            style = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleSmall,
            color = OfficeColors.Ink,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = job.clientName,
            style = MaterialTheme.typography.bodySmall,
            color = OfficeColors.Muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (!compact) {
            // The day count is the size of occupiedDays, with a Spanish plural: 1 gives "1 día",
            // while 3 or 0 give "3 días" or "0 días".
            Text(
                text = "${WorkSchedule.formatFull(job.start)} → ${WorkSchedule.formatFull(job.end)} · ${job.occupiedDays.size} día${if (job.occupiedDays.size == 1) "" else "s"}",
                style = MaterialTheme.typography.bodySmall,
                color = OfficeColors.Muted
            )
        } else {
            // Compact cards drop the day count and use the short date format to save width.
            Text(
                text = "${WorkSchedule.formatShort(job.start)} → ${WorkSchedule.formatShort(job.end)}",
                style = MaterialTheme.typography.labelSmall,
                color = OfficeColors.Muted
            )
        }
    }
}

/*
 * Draws small calendar pieces: a colored legend marker with a label, left and right month arrows,
 * and a single day cell. CalendarCell turns a nullable date into an OfficeDayCell by checking
 * WorkSchedule for working days and reading per-day job counts and the occupied set. Colors come
 * from OfficeColors.
 */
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
