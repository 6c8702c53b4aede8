/*
 * Builds a Compose month calendar: WorkSchedule's days are prefixed with blank slots, cut into
 * rows of seven, and each slot goes to the caller's content lambda inside an equal-width Box. Rows
 * either take the fixed cellHeight or, with flexibleHeight, split the available height equally.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.WorkSchedule
import com.draleria.shared.schedule.YearMonth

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
