/*
 * Reads and writes the signed-in user's office profile, which is stored as one Firestore document
 * under "users" keyed by the auth uid. observeProfile turns each snapshot of that document into an
 * OfficeUserProfile through toOfficeUserProfile, which fills in a default for every missing field.
 * saveOfficeSettings checks the input, trims the text fields and updates only the editable
 * settings. Plan, subscription, role and counter fields are only read here, never written. Numeric
 * fields that may arrive as either Long or Double are read through small helpers that accept both.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeUserProfile
import com.draleria.shared.schedule.normalizeWorkingWeekdays
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfficeProfileRepository {
    /**
     * Every Firestore path here is built from this uid, so each public method calls it first; with
     * no signed-in user it throws before any document is touched.
     */
    private fun requireUid(): String =
        Firebase.auth.currentUser?.uid ?: throw IllegalStateException("Debes iniciar sesión.")

    private fun userDoc(uid: String) = Firebase.firestore.collection("users").document(uid)

    /**
     * The uid is captured once, when this is called, so a later sign-in or sign-out does not
     * redirect an existing flow. When signed out, this throws directly instead of emitting an
     * error.
     */
    fun observeProfile(): Flow<OfficeUserProfile> {
        val uid = requireUid()
        return userDoc(uid).snapshots.map { it.toOfficeUserProfile() }
    }

    /**
     * runCatching turns every failed check and every Firestore error into Result.failure. The
     * writable-session check runs before the uid and input checks.
     */
    suspend fun saveOfficeSettings(profile: OfficeUserProfile): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(profile.hourlyRate >= 0.0) { "El precio/hora no puede ser negativo." }
        // Emptiness is checked after normalization, so a list that normalizes to nothing is
        // rejected as well.
        val days = normalizeWorkingWeekdays(profile.workingWeekdays)
        require(days.isNotEmpty()) { "Elige al menos un día laborable." }
        // Client clock in epoch millis, not a server timestamp.
        val now = System.currentTimeMillis()
        // A Firestore update changes only the listed keys and fails if the user document does not
        // exist.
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

/**
 * Absent or null fields fall back to defaults: empty strings, rate 0.0, labor hours shown (true),
 * plan "free", status "none", role "owner". A blank product id or role counts as absent.
 */
internal fun DocumentSnapshot.toOfficeUserProfile(): OfficeUserProfile {
    return OfficeUserProfile(
        email = get<String?>("email").orEmpty(),
        displayName = get<String?>("displayName").orEmpty(),
        gremio = get<String?>("gremio").orEmpty(),
        hourlyRate = get<Double?>("hourlyRate") ?: 0.0,
        workingWeekdays = normalizeWorkingWeekdays(get<List<Int>?>("workingWeekdays")),
        businessName = get<String?>("businessName").orEmpty(),
        taxId = get<String?>("taxId").orEmpty(),
        businessAddress = get<String?>("businessAddress").orEmpty(),
        businessCity = get<String?>("businessCity").orEmpty(),
        businessPhone = get<String?>("businessPhone").orEmpty(),
        businessEmail = get<String?>("businessEmail").orEmpty(),
        iban = get<String?>("iban").orEmpty(),
        pdfFooterNotes = get<String?>("pdfFooterNotes").orEmpty(),
        pdfShowLaborHours = get<Boolean?>("pdfShowLaborHours") ?: true,
        gestoriaName = get<String?>("gestoriaName").orEmpty(),
        gestoriaEmail = get<String?>("gestoriaEmail").orEmpty(),
        gestoriaContactPerson = get<String?>("gestoriaContactPerson").orEmpty(),
        gestoriaPhone = get<String?>("gestoriaPhone").orEmpty(),
        gestoriaContactPhone = get<String?>("gestoriaContactPhone").orEmpty(),
        plan = get<String?>("plan") ?: "free",
        subscriptionStatus = get<String?>("subscriptionStatus") ?: "none",
        subscriptionProductId = get<String?>("subscriptionProductId")?.takeIf { it.isNotBlank() },
        subscriptionExpiryMillis = readSubscriptionExpiryMillis(this),
        accountRole = get<String?>("accountRole")?.takeIf { it.isNotBlank() } ?: "owner",
        manualPro = get<Boolean?>("manualPro") ?: false,
        manualProUntilMillis = readManualProUntilMillis(this),
        draftBudgetsCount = readIntCount(this, "draftBudgetsCount"),
        sentBudgetsCount = readIntCount(this, "sentBudgetsCount")
    )
}

/**
 * Tries Long first, then Double, so a count stored in either numeric form is read. A negative or
 * missing value gives null, and a Double is truncated, so 2.7 becomes 2.
 */
private fun readIntCount(snap: DocumentSnapshot, field: String): Int? {
    val l = snap.get<Long?>(field)
    if (l != null && l >= 0) return l.toInt()
    val d = snap.get<Double?>(field)
    if (d != null && d >= 0) return d.toInt()
    return null
}

/**
 * A value of zero or below counts as no expiry and gives null.
 */
private fun readManualProUntilMillis(snap: DocumentSnapshot): Long? {
    val l = snap.get<Long?>("manualProUntilMillis")
    if (l != null && l > 0) return l
    val d = snap.get<Double?>("manualProUntilMillis")
    if (d != null && d > 0) return d.toLong()
    return null
}

/**
 * Reads the key "subscriptionExpiry" for subscriptionExpiryMillis, with the same Long-then-Double
 * rule, where zero or below gives null.
 */
private fun readSubscriptionExpiryMillis(snap: DocumentSnapshot): Long? {
    val l = snap.get<Long?>("subscriptionExpiry")
    if (l != null && l > 0) return l
    val d = snap.get<Double?>("subscriptionExpiry")
    if (d != null && d > 0) return d.toLong()
    return null
}
