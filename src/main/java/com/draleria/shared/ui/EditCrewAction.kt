/*
 * A no-argument callback that selects its crew for editing by writing it into the shared state.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorkCrew

internal class EditCrewAction(
    private val crew: OfficeWorkCrew,
    private val editingState: MutableState<OfficeWorkCrew?>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = crew
    }
}
