/*
 * Saves a budget's start date and recurrence, reports the outcome, closes the schedule view on
 * success and then clears scheduleBusy.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.schedule.CivilDate

internal suspend fun saveScheduleStartDate(
    budgetRepo: OfficeBudgetRepository,
    budget: Budget,
    day: CivilDate,
    recurrence: String,
    onMessage: (String) -> Unit,
    needsAssign: Boolean,
    showSchedule: MutableState<Boolean>,
    scheduleBusy: MutableState<Boolean>,
) {
    // The civil date is stored as epoch milliseconds along with the recurrence string.
    budgetRepo.updateStartDate(budget.id, day.toEpochMillis(), recurrence)
        .onSuccess {
            // needsAssign only chooses which success message is shown.
            onMessage(if (needsAssign) "Fecha asignada." else "Fecha actualizada.")
            // This closes only on success, so a failed save leaves the schedule view open beside
            // its error message.
            showSchedule.value = false
        }
        .onFailure { onMessage(it.message ?: "No se pudo guardar la fecha.") }
    scheduleBusy.value = false
}
