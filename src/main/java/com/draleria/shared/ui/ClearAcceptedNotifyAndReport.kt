/*
 * Asks the repository to clear a budget's client-portal accepted notice, and reports only a
 * failure through onMessage, with a fallback text.
 */
package com.draleria.shared.ui

import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.model.Budget

internal suspend fun clearAcceptedNotifyAndReport(
    budgetRepo: OfficeBudgetRepository,
    budget: Budget,
    onMessage: (String) -> Unit,
) {
    budgetRepo.clearClientPortalAcceptedNotify(budget.id)
        .onFailure { onMessage(it.message ?: "No se pudo marcar como leído.") }
}
