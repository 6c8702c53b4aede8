/*
 * Records a worker's on-site presence at a budget, with crew and millisecond timestamps.
 */
package com.draleria.shared.model

data class OfficeOnSitePresence(
    val authUid: String = "",
    val workerId: String = "",
    val workerName: String = "",
    val budgetId: String = "",
    val budgetTitle: String = "",
    val crewId: String? = null,
    val crewName: String = "",
    val startedAtMillis: Long = 0L,
    val updatedAtMillis: Long = 0L,
) {
    /**
     * Needs both a budget and a positive start time.
     */
    val isActive: Boolean
        get() = budgetId.isNotBlank() && startedAtMillis > 0L
}
