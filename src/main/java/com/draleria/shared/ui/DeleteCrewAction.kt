/*
 * A no-argument callback that marks its crew as pending deletion by writing it into the shared
 * state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorkCrew

internal class DeleteCrewAction(
    private val crew: OfficeWorkCrew,
    private val deletingState: MutableState<OfficeWorkCrew?>,
) : () -> Unit {
    override fun invoke() {
        deletingState.value = crew
    }
}
