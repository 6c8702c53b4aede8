package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.VisitAppointment
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.YearMonth

/**
 * Same steps as SelectAppointmentAction: leaves creation mode, selects the appointment and moves
 * the calendar to the day and month it starts in.
 */
internal class SelectAppointmentAction2(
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
        // The year and month come from the day assigned just above.
        calendarYearMonthState.value =
            YearMonth(calendarSelectedDayState.value!!.year, calendarSelectedDayState.value!!.month)
    }
}
