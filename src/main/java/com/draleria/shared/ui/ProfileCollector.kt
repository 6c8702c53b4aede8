/*
 * Stores each emitted profile, null included, and clears the load error.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeUserProfile
import kotlinx.coroutines.flow.FlowCollector

class ProfileCollector(
    private val profileState: MutableState<OfficeUserProfile?>,
    private val loadErrorState: MutableState<String?>
) : FlowCollector<OfficeUserProfile?> {
    override suspend fun emit(value: OfficeUserProfile?) {
        profileState.value = value
        // Clearing the error here lets a later successful emission hide an error that was shown
        // before.
        loadErrorState.value = null
    }
}
