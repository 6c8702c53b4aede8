package com.draleria.shared.data

import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.within
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OfficeAuthProfileTest {
    @get:Rule
    val standIn = StandInRule(signInAsOwner = false)

    @Test
    fun `sign-in refuses a wrong password, then signs in and out through the auth state`() = runBlocking {
        val auth = OfficeAuthRepository()
        val wrong = auth.login(SeedAccounts.OWNER_EMAIL, "not-the-password")
        // Only a non-blank error message is required, so the wording can change without breaking
        // this test.
        assertFalse(wrong.exceptionOrNull()?.message.isNullOrBlank())
        assertNull(auth.currentUid)

        // The spaces around the email mean login must trim it before matching the seeded account.
        auth.login("  ${SeedAccounts.OWNER_EMAIL} ", SeedAccounts.OWNER_PASSWORD).getOrThrow()
        assertEquals(SeedAccounts.OWNER_UID, auth.authState.within())
        assertEquals(SeedAccounts.OWNER_UID, auth.currentUid)

        auth.logout()
        assertNull(auth.authState.within())
        assertNull(auth.currentUid)
    }

    @Test
    fun `the profile is observed, its office settings saved, and the access resolved from it`() {
        val owner = standIn.signIn(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        assertEquals("Reformas García", owner.businessName)
        // The seeded owner has no Pro grant, so her access resolves to the free, limited tier.
        assertEquals(OfficeAccess.FreeLimited, resolveOfficeAccess(owner))

        val repo = OfficeProfileRepository()
        runBlocking {
            // The weekdays 6, 1, 1, 9 must come back as 1, 6: the save sorts them, drops the
            // duplicate and the 9, and trims the business name.
            repo.saveOfficeSettings(
                owner.copy(hourlyRate = 40.0, workingWeekdays = listOf(6, 1, 1, 9), businessName = "  Reformas Ana ")
            ).getOrThrow()
            // The predicate waits for the stream to show the new rate, since it can first emit the
            // profile as it was before the save.
            val saved = repo.observeProfile().within { it.hourlyRate == 40.0 }
            assertEquals(listOf(1, 6), saved.workingWeekdays)
            assertEquals("Reformas Ana", saved.businessName)
            // The whole-object comparison proves that no other profile field is changed by the
            // save.
            assertEquals(owner.copy(hourlyRate = 40.0, workingWeekdays = listOf(1, 6), businessName = "Reformas Ana"), saved)
        }

        val worker = standIn.signIn(SeedAccounts.WORKER_EMAIL, SeedAccounts.WORKER_PASSWORD)
        assertEquals(OfficeAccess.Blocked(OfficeAccess.BlockReason.Worker), resolveOfficeAccess(worker))
        // Because the worker is blocked, saving office settings is refused as a failed Result
        // rather than a thrown exception.
        assertTrue(runBlocking { repo.saveOfficeSettings(worker) }.isFailure)
    }
}
