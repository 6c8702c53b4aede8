package com.draleria.shared.data

import com.draleria.shared.model.OfficeUserProfile
import com.draleria.shared.schedule.normalizeWorkingWeekdays
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfficeProfileRepository {
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: throw IllegalStateException("Debes iniciar sesión.")

    private fun userDoc(uid: String) = Firebase.firestore.collection("users").document(uid)

    fun observeProfile(): Flow<OfficeUserProfile> {
        // The uid is read once, when the flow is built: a signed-out caller gets the exception
        // here, and the flow keeps following this user even after sign-in changes.
        val uid = requireUid()
        return userDoc(uid).snapshots.map { it.toOfficeUserProfile() }
    }

    /**
     * Every failure, including not being signed in, returns as a Result failure instead of being
     * thrown.
     */
    suspend fun saveOfficeSettings(profile: OfficeUserProfile): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(profile.hourlyRate >= 0.0) { "El precio/hora no puede ser negativo." }
        // Days are checked after normalizing, so a list that normalizes to nothing is rejected.
        val days = normalizeWorkingWeekdays(profile.workingWeekdays)
        require(days.isNotEmpty()) { "Elige al menos un día laborable." }
        val now = System.currentTimeMillis()
        // Firestore update writes only these fields and fails if the user document does not exist.
        userDoc(uid).update(
            mapOf(
                "hourlyRate" to profile.hourlyRate,
                "workingWeekdays" to days,
                "businessName" to profile.businessName.trim(),
                "taxId" to profile.taxId.trim(),
                "businessAddress" to profile.businessAddress.trim(),
                "businessCity" to profile.businessCity.trim(),
                "businessPhone" to profile.businessPhone.trim(),
                "businessEmail" to profile.businessEmail.trim(),
                "iban" to profile.iban.trim(),
                "pdfFooterNotes" to profile.pdfFooterNotes.trim(),
                "pdfShowLaborHours" to profile.pdfShowLaborHours,
                "gestoriaName" to profile.gestoriaName.trim(),
                "gestoriaEmail" to profile.gestoriaEmail.trim(),
                "gestoriaContactPerson" to profile.gestoriaContactPerson.trim(),
                "gestoriaPhone" to profile.gestoriaPhone.trim(),
                "gestoriaContactPhone" to profile.gestoriaContactPhone.trim(),
                "updatedAt" to now,
            ),
        )
    }
}
