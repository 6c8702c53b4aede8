/*
 * Turns a profile and the current time into an access level: workers are blocked, active Pro gets
 * full access, never-Pro users get limited access, and lapsed Pro users get read-only grace, then
 * are blocked.
 */
@file:JvmName("OfficeAccessKt")

package com.draleria.shared.data

import com.draleria.shared.model.OfficeUserProfile

const val OFFICE_GRACE_DAYS = 15
private const val DAY_MS = 86_400_000L

fun resolveOfficeAccess(
    profile: OfficeUserProfile,
    nowMillis: Long = System.currentTimeMillis(),
): OfficeAccess {
    if (profile.isWorker) return OfficeAccess.Blocked(OfficeAccess.BlockReason.Worker)
    if (profile.isPro) return OfficeAccess.Full

    val status = profile.subscriptionStatus.trim().lowercase()
    val plan = profile.plan.trim().lowercase()
    // An expired or cancelled status counts as former Pro even when the plan no longer says "pro".
    val wasPro = plan == "pro" || status == "expired" || status == "cancelled"

    if (!wasPro) return OfficeAccess.FreeLimited

    val expiry = profile.subscriptionExpiryMillis
    if (expiry == null || expiry <= 0L) {
        return OfficeAccess.Blocked(OfficeAccess.BlockReason.GraceExpired)
    }

    val graceEnd = expiry + OFFICE_GRACE_DAYS * DAY_MS
    if (nowMillis > graceEnd) {
        return OfficeAccess.Blocked(OfficeAccess.BlockReason.GraceExpired)
    }
    val msLeft = (graceEnd - nowMillis).coerceAtLeast(0L)
    // Partial days round up, so 1 ms left gives 1 day.
    val daysLeft = ((msLeft + DAY_MS - 1L) / DAY_MS).toInt().coerceIn(1, OFFICE_GRACE_DAYS)
    return OfficeAccess.ReadOnlyGrace(daysLeft)
}
