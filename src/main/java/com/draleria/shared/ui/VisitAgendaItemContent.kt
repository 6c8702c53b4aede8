/*
 * Renders one agenda row for a lazy-list index, decides whether the row is highlighted and wires a
 * click callback. Each SelectAppointmentAction gets the same state holders, so a click writes the
 * states this row reads. Compose then recomposes the row when they change.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draleria.shared.model.VisitAppointment
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.YearMonth

class VisitAgendaItemContent(
    private val items: List<VisitAppointment>,
    private val creatingState: MutableState<Boolean>,
    private val selectedIdState: MutableState<String?>,
    private val calendarSelectedDayState: MutableState<CivilDate?>,
    private val calendarYearMonthState: MutableState<YearMonth>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val appt = items[index]
        // In create mode no row is highlighted, even when an id is still selected.
        val selected = !creatingState.value && selectedIdState.value == appt.id
        // The click handler is kept across recompositions as long as the appointment is the same.
        val onClick = remember(appt) {
            SelectAppointmentAction(
                appt,
                creatingState,
                selectedIdState,
                calendarSelectedDayState,
                calendarYearMonthState,
            )
        }
        VisitAgendaRow(appointment = appt, selected = selected, onClick = onClick)
    }
}
