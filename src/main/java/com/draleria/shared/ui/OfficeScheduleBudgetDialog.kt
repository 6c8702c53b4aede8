/*
 * Shows a dialog where the user picks a start day for a budget's work and a repetition period,
 * then hands both to onConfirm. Local state holds the shown month, the selected start and the
 * chosen period. The selected start goes through WorkSchedule to build a preview of the days
 * taken, and that preview is checked against otherJobs for conflicts. Each calendar cell's colour
 * comes from the selection, the preview, the per-day count of other jobs, occupiedDays and the
 * working weekdays. The confirm button changes its label when conflicts exist and stays disabled
 * until WorkSchedule.isValidStart accepts the selection.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draleria.shared.model.Budget
import com.draleria.shared.model.WorkRecurrence
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.ScheduledJob
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.YearMonth

/**
 * Callers supply all schedule data, and the dialog keeps only UI state. Confirming calls onConfirm
 * with the day and the period string. It does not call onDismiss itself.
 */
@Composable
fun OfficeScheduleBudgetDialog(
    budget: Budget,
    title: String,
    confirmLabel: String,
    confirmWithOverlapLabel: String,
    workingWeekdays: List<Int>,
    occupiedDays: Set<CivilDate>,
    otherJobs: List<ScheduledJob>,
    onDismiss: () -> Unit,
    onConfirm: (CivilDate, String) -> Unit,
    initialSelected: CivilDate? = null,
    initialRecurrencePeriod: String = budget.recurrencePeriod,
) {
    // The first month shown is the month of initialSelected, or the current month when there is
    // none. Because remember has no keys, a later change to initialSelected does not move the
    // calendar.
    var yearMonth by remember {
        mutableStateOf(
            initialSelected?.let { YearMonth(it.year, it.month) } ?: YearMonth.current(),
        )
    }
    // Starts as initialSelected, which may be a day the grid would not let the user tap, since
    // taps only work on working days.
    var selected by remember { mutableStateOf(initialSelected) }
    var recurrencePeriod by remember {
        // A blank initial period is stored as the literal "none". For example, "" or "  " both
        // become "none".
        mutableStateOf(initialRecurrencePeriod.ifBlank { "none" })
    }
    // Only controls whether the DropdownMenu below is open. It is set by tapping the row and
    // cleared by dismissing or picking an option.
    var recurrenceExpanded by remember { mutableStateOf(false) }

    // Working days the budget would take if it started on the selected day.
    val previewOccupied = remember(selected, budget.estimatedDays, workingWeekdays) {
        selected?.let {
            WorkSchedule.occupyWorkingDays(it, budget.estimatedDays, workingWeekdays).toSet()
        } ?: emptySet()
    }
    // Recomputed whenever the preview or otherJobs change. The same list drives the warning text
    // and the confirm label.
    val conflicting = remember(previewOccupied, otherJobs) {
        WorkSchedule.conflictingJobs(previewOccupied, otherJobs)
    }
    // A map from day to the number of other jobs on that day. It depends only on otherJobs, so
    // changing the selection does not recompute it.
    val occupancy = remember(otherJobs) { WorkSchedule.occupancyCount(otherJobs) }
    // Not remembered, so it is read again on every recomposition.
    val today = CivilDate.today()

    // The dialog is kept between 420 and 560 dp wide, with 16 dp of padding outside.
    OfficeAlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .widthIn(min = 420.dp, max = 560.dp)
            .padding(16.dp),
        title = title,
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank title shows as "Sin título". The suffix agrees with the count: 1 gives
                // "1 día laborable", while 3 or 0 give "3 días laborables" and "0 días
                // laborables".
                Text(
                    "«${budget.title.ifBlank { "Sin título" }}» · ${budget.estimatedDays} día" +
                        "${if (budget.estimatedDays == 1) " laborable" else "s laborables"}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = OfficeColors.muted,
                )

                // The Box anchors the DropdownMenu to the recurrence row, so the menu opens over
                // it.
                Box(contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, OfficeColors.line, RoundedCornerShape(10.dp))
                            .clickable { recurrenceExpanded = true }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Repetición", color = OfficeColors.muted)
                        // Shows the label for the stored value, not the value itself.
                        Text(
                            WorkRecurrence.label(recurrencePeriod),
                            color = OfficeColors.ink,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    DropdownMenu(
                        expanded = recurrenceExpanded,
                        onDismissRequest = { recurrenceExpanded = false },
                    ) {
                        // Each option is split into (value, label). Only value is stored, and the
                        // menu shows label.
                        WorkRecurrence.options.forEach { (value, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    recurrencePeriod = value
                                    recurrenceExpanded = false
                                },
                            )
                        }
                    }
                }

                Text(
                    "Elige el día de inicio. Puedes solapar con otra obra (p. ej. mañana / tarde).",
                    style = MaterialTheme.typography.bodySmall,
                    color = OfficeColors.muted,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Changing the month only changes what is shown. The selected day and its
                    // preview stay the same even when they fall outside the new month.
                    IconButton(onClick = { yearMonth = yearMonth.previous() }) {
                        Icon(
                            Icons.Default.ChevronLeft,
                            contentDescription = "Mes anterior",
                            tint = OfficeColors.ink,
                        )
                    }
                    Text(
                        text = yearMonth.label(),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = OfficeColors.ink,
                    )
                    IconButton(onClick = { yearMonth = yearMonth.next() }) {
                        Icon(
                            Icons.Default.ChevronRight,
                            contentDescription = "Mes siguiente",
                            tint = OfficeColors.ink,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The grid draws no weekday header, so this Monday-to-Sunday row is the only
                    // one.
                    listOf("L", "M", "X", "J", "V", "S", "D").forEach { day ->
                        Text(
                            text = day,
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall,
                            color = OfficeColors.muted,
                            fontSize = 11.sp,
                        )
                    }
                }

                // The grid calls this block once per cell. A null day draws an empty cell.
                OfficeMonthWeekGrid(
                    yearMonth = yearMonth,
                    cellHeight = 36.dp,
                    cellGap = 4.dp,
                ) { day ->
                    if (day != null) {
                        val isWorking = WorkSchedule.isWorkingDay(day, workingWeekdays)
                        val isSelected = day == selected
                        val isPreview = day in previewOccupied
                        // Days missing from the map count as 0. Only counts above 1 get the
                        // conflict colour, so a day with one other job is marked only if it is in
                        // occupiedDays.
                        val overlapCount = occupancy[day] ?: 0
                        val occupied = day in occupiedDays

                        // The first matching case wins: selection, then preview, then conflict,
                        // then occupied, then non-working. For example, a preview day that two
                        // other jobs share shows the faded preview colour, not the conflict
                        // colour.
                        val bg = when {
                            isSelected -> DayPreview
                            isPreview -> DayPreview.copy(alpha = 0.55f)
                            overlapCount > 1 -> DayConflict.copy(alpha = 0.9f)
                            occupied -> DayOccupied.copy(alpha = 0.85f)
                            !isWorking -> DayNonWorking
                            else -> OfficeColors.teal.copy(alpha = 0.14f)
                        }
                        val fg = when {
                            // White text is used on the darker backgrounds, matching the first
                            // four background cases.
                            isSelected || isPreview || occupied || overlapCount > 1 -> Color.White
                            !isWorking -> OfficeColors.muted.copy(alpha = 0.55f)
                            else -> OfficeColors.ink
                        }

                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(8.dp))
                                .background(bg)
                                .then(
                                    if (day == today && !isSelected) {
                                        Modifier.border(
                                            1.5.dp,
                                            OfficeColors.copper,
                                            RoundedCornerShape(8.dp),
                                        )
                                    } else {
                                        Modifier
                                    },
                                )
                                .clickable(enabled = isWorking) {
                                    selected = day
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = day.day.toString(),
                                color = fg,
                                fontSize = 13.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            )
                        }
                    }
                }

                // The end is the latest date in the preview, which relies on CivilDate being
                // Comparable for maxOrNull. With an empty preview, only the start is shown.
                selected?.let { start ->
                    val end = previewOccupied.maxOrNull()
                    Text(
                        text = "Inicio ${WorkSchedule.formatFull(start)}" +
                            if (end != null && previewOccupied.isNotEmpty()) {
                                " · hasta ${WorkSchedule.formatShort(end)}"
                            } else {
                                ""
                            },
                        color = OfficeColors.ink,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // Conflicting job titles are joined with the default ", " separator.
                if (conflicting.isNotEmpty()) {
                    Text(
                        text = "Solapa con: ${conflicting.joinToString { it.title }}",
                        style = MaterialTheme.typography.bodySmall,
                        color = DayConflict,
                    )
                }

                // Adds 4 dp of space below the content on top of the column's 10 dp spacing.
                Spacer(Modifier.height(4.dp))
            }
        },
        confirmButton = {
            val overlapping = conflicting.isNotEmpty()
            OfficeDialogConfirmButton(
                label = if (overlapping) confirmWithOverlapLabel else confirmLabel,
                onClick = {
                    selected?.let { day -> onConfirm(day, recurrencePeriod) }
                },
                enabled = selected != null &&
                    WorkSchedule.isValidStart(selected!!, budget.estimatedDays, workingWeekdays),
            )
        },
        dismissButton = {
            OfficeDialogDismissButton(onClick = onDismiss)
        },
    )
}

/**
 * File-private day colours. DayPreview is used at full alpha for the selected day and at 0.55
 * alpha for other preview days.
 */
private val DayOccupied = Color(0xFF5B8C6A)
private val DayConflict = Color(0xFFC47B2B)
private val DayPreview = Color(0xFF0F6B6D)
private val DayNonWorking = Color(0xFFE8ECEE)
