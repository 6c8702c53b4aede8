package com.draleria.shared.data

import com.draleria.shared.model.OfficeUserProfile
import com.draleria.shared.schedule.normalizeWorkingWeekdays
import dev.gitlive.firebase.firestore.DocumentSnapshot

internal fun DocumentSnapshot.toOfficeUserProfile(): OfficeUserProfile {
    // Missing fields fall back to defaults: empty strings, rate 0.0, plan "free", status "none"
    // and labor hours shown. A blank product id becomes null, and a blank role becomes "owner".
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

private fun readIntCount(snap: DocumentSnapshot, field: String): Int? {
    val l = snap.get<Long?>(field)
    // Counts may be stored as whole or fractional numbers, so Long is read first and Double
    // second. A negative value in either form yields null rather than zero.
    if (l != null && l >= 0) return l.toInt()
    val d = snap.get<Double?>(field)
    // The fraction is truncated toward zero, so 3.9 becomes 3.
    if (d != null && d >= 0) return d.toInt()
    return null
}

private fun readManualProUntilMillis(snap: DocumentSnapshot): Long? {
    val l = snap.get<Long?>("manualProUntilMillis")
    // A zero or negative timestamp means no manual Pro window and returns null.
    if (l != null && l > 0) return l
    val d = snap.get<Double?>("manualProUntilMillis")
    if (d != null && d > 0) return d.toLong()
    return null
}

private fun readSubscriptionExpiryMillis(snap: DocumentSnapshot): Long? {
    val l = snap.get<Long?>("subscriptionExpiry")
    // Only a positive millisecond value counts as an expiry, whether stored as Long or Double.
    if (l != null && l > 0) return l
    val d = snap.get<Double?>("subscriptionExpiry")
    if (d != null && d > 0) return d.toLong()
    return null
}
