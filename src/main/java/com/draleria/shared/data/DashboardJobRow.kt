/*
 * Wraps a ScheduledJob with a today flag and a start label string.
 */
package com.draleria.shared.data

import com.draleria.shared.schedule.ScheduledJob

data class DashboardJobRow(
    val job: ScheduledJob,
    val isToday: Boolean,
    val startLabel: String,
)
