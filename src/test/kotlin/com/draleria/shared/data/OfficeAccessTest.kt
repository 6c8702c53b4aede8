/*
 * Tests how a user profile resolves to an office access level and what each level permits.
 * Resolution depends on role, plan, subscription status, manual grants and, after expiry, a
 * read-only grace period counted in days. A local helper fixes a lapsed pro profile with an expiry
 * at day 1000 and varies only the clock.
 */
package com.draleria.shared.data

import com.draleria.shared.data.OfficeAccess.BlockReason
import com.draleria.shared.model.OfficeUserProfile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OfficeAccessTest {
    private val day = 86_400_000L

    @Test
    fun resolveByRolePlanAndGrace() {
        val expiry = 1_000 * day
        val lapsed = OfficeUserProfile(plan = " PRO ", subscriptionStatus = "expired", subscriptionExpiryMillis = expiry)
        fun at(now: Long, p: OfficeUserProfile = lapsed) = resolveOfficeAccess(p, now)
        val pro = OfficeUserProfile(plan = "pro", subscriptionStatus = "active")
        // The worker role is matched after trimming and regardless of case, and it blocks even an
        // active pro plan.
        assertEquals(OfficeAccess.Blocked(BlockReason.Worker), at(0, pro.copy(accountRole = " Worker ")))
        assertEquals(OfficeAccess.Full, at(0, pro))
        assertEquals(OfficeAccess.Full, at(0, OfficeUserProfile(manualPro = true)))
        assertEquals(OfficeAccess.FreeLimited, at(0, OfficeUserProfile()))
        // A manual grant whose end time has passed falls back to the free level.
        assertEquals(OfficeAccess.FreeLimited, at(0, OfficeUserProfile(manualPro = true, manualProUntilMillis = 1L)), "lapsed manual grant")
        // A cancelled status matches despite padding and capital letters, and at the expiry
        // instant it gives a full 15 days of grace.
        assertEquals(OfficeAccess.ReadOnlyGrace(15), at(expiry, OfficeUserProfile(plan = "free", subscriptionStatus = " Cancelled", subscriptionExpiryMillis = expiry)))
        // Without an expiry time, null or 0, there is no grace to count, so access is blocked at
        // once.
        assertEquals(OfficeAccess.Blocked(BlockReason.GraceExpired), at(expiry, lapsed.copy(subscriptionExpiryMillis = null)))
        assertEquals(OfficeAccess.Blocked(BlockReason.GraceExpired), at(expiry, lapsed.copy(subscriptionExpiryMillis = 0L)))
        // Before expiry the remaining days are capped at 15 rather than counted up to the expiry.
        assertEquals(OfficeAccess.ReadOnlyGrace(15), at(expiry - 30 * day), "before expiry the days are capped")
        // One day and 1 ms past expiry leaves 14 days minus 1 ms, which rounds up to 14.
        assertEquals(OfficeAccess.ReadOnlyGrace(14), at(expiry + day + 1), "partial days round up")
        // Exactly at the grace end, one day is still reported. One millisecond later, access is
        // blocked.
        assertEquals(OfficeAccess.ReadOnlyGrace(1), at(expiry + 15 * day), "grace end itself is still readable")
        assertEquals(OfficeAccess.Blocked(BlockReason.GraceExpired), at(expiry + 15 * day + 1))
    }

    @Test
    fun accessLevelsAndGraceBounds() {
        val grace = OfficeAccess.ReadOnlyGrace(3)
        val blocked = OfficeAccess.Blocked(BlockReason.Free)
        // Only Full and FreeLimited may write, and every level but Blocked may read.
        assertEquals(listOf(true, true, false, false), listOf(OfficeAccess.Full, OfficeAccess.FreeLimited, grace, blocked).map { it.isWritable })
        assertEquals(listOf(true, true, true, false), listOf(OfficeAccess.Full, OfficeAccess.FreeLimited, grace, blocked).map { it.isReadable })
        assertTrue(OfficeAccess.FreeLimited.isFreeLimited)
        assertFalse(OfficeAccess.Full.isFreeLimited)
        // ReadOnlyGrace accepts only 1 to OFFICE_GRACE_DAYS days, and both ends of that range are
        // checked.
        assertFailsWith<IllegalArgumentException> { OfficeAccess.ReadOnlyGrace(0) }
        assertFailsWith<IllegalArgumentException> { OfficeAccess.ReadOnlyGrace(OFFICE_GRACE_DAYS + 1) }
        OfficeAccess.ReadOnlyGrace(OFFICE_GRACE_DAYS)
    }
}
