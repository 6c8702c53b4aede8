package com.draleria.shared.data

import com.draleria.shared.model.OfficeOnSitePresence
import com.draleria.shared.model.OfficeOnSiteWorkLog
import com.draleria.shared.model.OfficeWorkCrew
import com.draleria.shared.model.OfficeWorker
import dev.gitlive.firebase.firestore.DocumentSnapshot

/**
 * A worker with no "active" field counts as active. Blank authUid or defaultBudgetId become null,
 * not an empty string.
 */
private fun DocumentSnapshot.toOfficeWorker(): OfficeWorker = OfficeWorker(
    id = id,
    name = get<String?>("name") ?: "",
    phone = get<String?>("phone") ?: "",
    notes = get<String?>("notes") ?: "",
    isOwner = get<Boolean?>("isOwner") ?: false,
    active = get<Boolean?>("active") ?: true,
    authUid = get<String?>("authUid")?.takeIf { it.isNotBlank() },
    inviteEmail = get<String?>("inviteEmail") ?: "",
    linkedEmail = get<String?>("linkedEmail") ?: "",
    defaultBudgetId = get<String?>("defaultBudgetId")?.takeIf { it.isNotBlank() },
    defaultBudgetTitle = get<String?>("defaultBudgetTitle") ?: "",
    defaultClientName = get<String?>("defaultClientName") ?: "",
)

/**
 * Blank entries are dropped from workerIds.
 */
private fun DocumentSnapshot.toOfficeWorkCrew(): OfficeWorkCrew = OfficeWorkCrew(
    id = id,
    name = get<String?>("name") ?: "",
    workerIds = (get<List<String>?>("workerIds") ?: emptyList()).filter { it.isNotBlank() },
    defaultBudgetId = get<String?>("defaultBudgetId")?.takeIf { it.isNotBlank() },
    defaultBudgetTitle = get<String?>("defaultBudgetTitle") ?: "",
    defaultClientName = get<String?>("defaultClientName") ?: "",
)

/**
 * The stored authUid wins unless it is missing or blank; then the caller's authUid is used, so the
 * result always carries a uid. Each timestamp is read as a Long, otherwise as a Double cut to
 * whole milliseconds (1500.9 becomes 1500), and is 0 when absent.
 */
private fun DocumentSnapshot.toOfficePresence(authUid: String): OfficeOnSitePresence = OfficeOnSitePresence(
    authUid = get<String?>("authUid")?.takeIf { it.isNotBlank() } ?: authUid,
    workerId = get<String?>("workerId") ?: "",
    workerName = get<String?>("workerName") ?: "",
    budgetId = get<String?>("budgetId") ?: "",
    budgetTitle = get<String?>("budgetTitle") ?: "",
    crewId = get<String?>("crewId")?.takeIf { it.isNotBlank() },
    crewName = get<String?>("crewName") ?: "",
    startedAtMillis = get<Long?>("startedAtMillis") ?: get<Double?>("startedAtMillis")?.toLong() ?: 0L,
    updatedAtMillis = get<Long?>("updatedAtMillis") ?: get<Double?>("updatedAtMillis")?.toLong() ?: 0L,
)

/**
 * Timestamps default to 0 when absent, except reviewedAtMillis, which stays null. reviewed and
 * manualEntry are true only when stored as true.
 */
private fun DocumentSnapshot.toOfficeWorkLog(): OfficeOnSiteWorkLog = OfficeOnSiteWorkLog(
    id = id,
    authUid = get<String?>("authUid") ?: "",
    workerId = get<String?>("workerId") ?: "",
    workerName = get<String?>("workerName") ?: "",
    budgetId = get<String?>("budgetId") ?: "",
    budgetTitle = get<String?>("budgetTitle") ?: "",
    crewId = get<String?>("crewId")?.takeIf { it.isNotBlank() },
    crewName = get<String?>("crewName") ?: "",
    startedAtMillis = get<Long?>("startedAtMillis") ?: get<Double?>("startedAtMillis")?.toLong() ?: 0L,
    endedAtMillis = get<Long?>("endedAtMillis") ?: get<Double?>("endedAtMillis")?.toLong() ?: 0L,
    durationMillis = get<Long?>("durationMillis") ?: get<Double?>("durationMillis")?.toLong() ?: 0L,
    reviewed = get<Boolean?>("reviewed") == true,
    reviewedAtMillis = get<Long?>("reviewedAtMillis") ?: get<Double?>("reviewedAtMillis")?.toLong(),
    manualEntry = get<Boolean?>("manualEntry") == true,
    notes = get<String?>("notes") ?: "",
)
