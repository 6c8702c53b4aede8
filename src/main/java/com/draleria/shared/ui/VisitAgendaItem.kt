package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draleria.shared.model.VisitAppointment
import com.draleria.shared.schedule.CivilDate
import com.draleria.shared.schedule.YearMonth

/**
 * Contenido de cada elemento del listado de citas de la agenda. La fila se marca como
 * seleccionada cuando no se esta creando una cita y su id coincide con el seleccionado.
 */
internal class VisitAgendaItem(
    private val items: List<VisitAppointment>,
    private val creatingState: MutableState<Boolean>,
    private val selectedIdState: MutableState<String?>,
    private val calendarSelectedDayState: MutableState<CivilDate?>,
    private val calendarYearMonthState: MutableState<YearMonth>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val appt = items[index]
        VisitAgendaRow(
            appt,
            !creatingState.value && selectedIdState.value == appt.id,
            // La accion de la fila se recuerda mientras no cambie la cita
            remember(appt) {
                // The action is rebuilt only when appt changes between compositions. It receives
                // the state holders themselves rather than their current values, so later changes
                // to creating, selection or calendar state still reach it.
                SelectAppointmentAction(appt, creatingState, selectedIdState, calendarSelectedDayState, calendarYearMonthState)
            }
        )
    }
}
