package com.draleria.shared.model

data class OfficeUserProfile(
    val email: String = "",
    val displayName: String = "",
    val gremio: String = "",
    val hourlyRate: Double = 0.0,
    val workingWeekdays: List<Int> = listOf(1, 2, 3, 4, 5),

    // Identificación fiscal del usuario
    val businessName: String = "",
    val taxId: String = "",
    val businessAddress: String = "",
    val businessCity: String = "",
    val businessPhone: String = "",
    val businessEmail: String = "",

    // Datos comerciales
    val iban: String = "",

    // Footer configurable del PDF
    val pdfFooterNotes: String = "",
    val pdfShowLaborHours: Boolean = true,

    // Gestoría / asesoría fiscal
    val gestoriaName: String = "",
    val gestoriaEmail: String = "",
    val gestoriaContactPerson: String = "",
    val gestoriaPhone: String = "",
    val gestoriaContactPhone: String = "",

    // Suscripción
    val plan: String = "free",
    val subscriptionStatus: String = "none",
    val subscriptionProductId: String? = null,
    val subscriptionExpiryMillis: Long? = null,

    // Rol de cuenta: "owner" o "worker"
    val accountRole: String = "owner",

    // Acceso PRO manual; si manualProUntilMillis es positivo, caduca en esa fecha.
    val manualPro: Boolean = false,
    val manualProUntilMillis: Long? = null,

    // Contadores de presupuestos
    val draftBudgetsCount: Int? = null,
    val sentBudgetsCount: Int? = null
) {
    /**
     * Plan and status must both match exactly, with case counted. An active manual grant makes the
     * account PRO whatever the subscription fields say.
     */
    val isPro: Boolean
        get() = (plan == "pro" && subscriptionStatus == "active") || isManualProActive

    /**
     * Null or non-positive expiry means the manual grant never lapses. A positive value is an
     * epoch-millisecond deadline, so this can turn false later without the object changing.
     */
    val isManualProActive: Boolean
        get() = manualPro && (manualProUntilMillis == null || manualProUntilMillis <= 0L || System.currentTimeMillis() < manualProUntilMillis)

    /**
     * Cuenta con rol de trabajador (accountRole = "worker", sin distinguir
     * mayúsculas ni espacios alrededor).
     */
    val isWorker: Boolean
        get() = accountRole.trim().lowercase() == "worker"

    companion object {
        const val DEFAULT_PDF_FOOTER_NOTES = "Este presupuesto tendrá una validez de 30 días desde la fecha de entrega"
    }
}
