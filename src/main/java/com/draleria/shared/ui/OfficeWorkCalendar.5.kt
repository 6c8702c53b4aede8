/*
 * Renders one scheduled job as a card in one of two densities. The compact flag switches the
 * corner radius, padding, title style and date line together. The full form shows formatted start
 * and end dates plus a day count, and the compact form shows short dates only. Dates are formatted
 * by WorkSchedule, and the card reacts to taps only when a click handler is supplied.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draleria.shared.schedule.ScheduledJob
import com.draleria.shared.schedule.WorkSchedule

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
