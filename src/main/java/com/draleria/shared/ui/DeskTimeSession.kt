package com.draleria.shared.ui

/** Sesión de tiempo en escritorio. */
internal data class DeskTimeSession(
    val id: String,
    val workerId: String,
    val workerName: String,
    val budgetId: String,
    val budgetTitle: String,
    val crewName: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long?,
    val durationMillis: Long,
    val open: Boolean,
    val reviewed: Boolean = false,
    val manualEntry: Boolean = false,
    val notes: String = "",
    val presenceAuthUid: String? = null,
)
