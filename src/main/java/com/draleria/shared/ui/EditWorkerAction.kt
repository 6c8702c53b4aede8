/*
 * Click handler that, when invoked, sets the editing state to this handler's worker.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.model.OfficeWorker

internal class EditWorkerAction(
    private val worker: OfficeWorker,
    private val editing: MutableState<OfficeWorker?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = worker
    }
}
