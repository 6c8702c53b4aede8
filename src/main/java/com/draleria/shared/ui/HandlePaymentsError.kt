/*
 * On any error, emits one empty payment list, whatever the cause.
 */
package com.draleria.shared.ui

import com.draleria.shared.model.BudgetPayment
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<BudgetPayment>>.handlePaymentsError(cause: Throwable) {
    emit(emptyList())
}
