package com.draleria.shared.model

/**
 * Jornada que un trabajador pasó en una obra, con su periodo y estado de revisión.
 */
data class OfficeOnSiteWorkLog(
    val id: String = "",
    val authUid: String = "",
    val workerId: String = "",
    val workerName: String = "",
    val budgetId: String = "",
    val budgetTitle: String = "",
    val crewId: String? = null,
    val crewName: String = "",
    val startedAtMillis: Long = 0L,
    val endedAtMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val reviewed: Boolean = false,
    val reviewedAtMillis: Long? = null,
    val manualEntry: Boolean = false,
    val notes: String = ""
)
