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

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.ScheduledJob
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.YearMonth

// The office work calendar card: month header, day grid and job list,
// in its compact and full layouts.
// Members used here but declared elsewhere:
//   @Composable private fun CompactLegend()
//   @Composable private fun OfficeJobRow(job: ScheduledJob, compact: Boolean, onClick: (() -> Unit)?)
//   @Composable private fun previousMonthIcon(compact: Boolean)
//   @Composable private fun nextMonthIcon(compact: Boolean)
//   CalendarGrid (by name only)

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
        if (compact) com.draleria.shared.ui.officeCardShape else RoundedCornerShape(16.dp)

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
                previousMonthIcon(compact)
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
                nextMonthIcon(compact)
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
