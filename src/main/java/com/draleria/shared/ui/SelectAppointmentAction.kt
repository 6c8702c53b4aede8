/*
 * A no-argument callback that updates shared Compose state. It leaves create mode first so that
 * the chosen appointment can show as selected.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.VisitAppointment
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.YearMonth

// Selects the appointment and moves the calendar to the day and month it starts in.
internal class SelectAppointmentAction(
    private val appt: VisitAppointment,
    private val creatingState: MutableState<Boolean>,
    private val selectedIdState: MutableState<String?>,
    private val calendarSelectedDayState: MutableState<CivilDate?>,
    private val calendarYearMonthState: MutableState<YearMonth>,
) : () -> Unit {
    override fun invoke() {
        creatingState.value = false
        selectedIdState.value = appt.id
        calendarSelectedDayState.value = CivilDate.fromEpochMillis(appt.startAtMillis)
        // Reads back the day stored on the line above, so it must run after that line. The !!
        // relies on that assignment having just been made.
        calendarYearMonthState.value =
            YearMonth(calendarSelectedDayState.value!!.year, calendarSelectedDayState.value!!.month)
    }
}
