package com.draleria.shared.model

data class Budget(
    val id: String = "",
    val clientId: String = "",
    /** Nombre del cliente guardado junto al presupuesto. */
    val clientName: String = "",
    val title: String = "",
    val hourlyRate: Double = 0.0,
    val vatRate: Double = 21.0,
    val laborLines: List<BudgetLaborLine> = emptyList(),
    val materialLines: List<BudgetMaterialLine> = emptyList(),
    val partidas: List<BudgetPartida> = emptyList(),
    val internalNotes: String = "",
    val estimatedDays: Int = 1,
    /** Fecha de inicio de obra. */
    val startDateMillis: Long? = null,
    /** Momento en que el usuario marcó el trabajo como iniciado (reloj para la obra). */
    val workStartedAtMillis: Long? = null,
    val sentAtMillis: Long? = null,
    val status: String = "draft",
    /** Obra ejecutada. */
    val workFinished: Boolean = false,
    /** El presupuesto ya se facturó. */
    val invoiced: Boolean = false,
    val quoteNumber: String? = null,
    val quoteYear: Int? = null,
    val acceptedNumber: String? = null,
    val acceptedYear: Int? = null,
    val recurrencePeriod: String = "none",
    val recurrenceParentId: String? = null,
    val acceptanceSignedAtMillis: Long? = null,
    val acceptanceSignerName: String = "",
    val acceptanceType: String? = null,
    /** Ruta de almacenamiento de la imagen de firma. */
    val signatureStoragePath: String? = null,
    /**
     * Ruta de almacenamiento de la hoja de trabajo.
     * Si [workOrderPdfFromApp] es true, el PDF lo generó la app.
     */
    val workOrderPdfStoragePath: String? = null,
    /** True si el PDF de la hoja de trabajo se generó desde la app. */
    val workOrderPdfFromApp: Boolean = false,
    val acceptanceSignaturePngBase64: String? = null,
    /** Hay un enlace activo en el portal de cliente. */
    val clientPortalLinkActive: Boolean = false,
    /** Primera vez que el cliente abrió el documento. */
    val clientPortalViewedAtMillis: Long? = null,
    /** Última visita del cliente al portal. */
    val clientPortalLastViewedAtMillis: Long? = null,
    val clientPortalViewCount: Int = 0,
    /** Aviso pendiente de una aceptación hecha desde el portal. */
    val clientPortalAcceptedNotify: Boolean = false,
    /** Motivo de rechazo del cliente (vacío si no hay). */
    val clientRejectReason: String = "",
    /** Momento en que se registró la llamada de seguimiento de la respuesta. */
    val replyFollowUpCalledAtMillis: Long? = null,
    /** Hasta este instante se pospone el seguimiento de la respuesta. */
    val replyFollowUpSnoozeUntilMillis: Long? = null
) {
    // A zero or negative time counts as no call.
    val hasReplyFollowUpCall: Boolean
        get() = replyFollowUpCalledAtMillis != null && replyFollowUpCalledAtMillis > 0L

    // A signing time alone is not enough; it must come with a stored image, a work order PDF or
    // inline PNG, or a portal or external acceptance.
    val hasClientSignature: Boolean
        get() = acceptanceSignedAtMillis != null &&
            (
                !signatureStoragePath.isNullOrBlank() ||
                    !workOrderPdfStoragePath.isNullOrBlank() ||
                    !acceptanceSignaturePngBase64.isNullOrBlank() ||
                    acceptanceType == "client_portal" ||
                    acceptanceType == "external"
                )

    // Unit-priced lines are left out of the hours, though laborTotal still sums every line.
    val totalHours: Double
        get() = laborLines.filterNot { it.isUnitPriced }.sumOf { it.hours }

    val laborTotal: Double
        get() = laborLines.sumOf { it.lineTotal(hourlyRate) }

    // vatRate is a percentage, so 21.0 means 0.21.
    val laborVatAmount: Double
        get() = laborTotal * (vatRate / 100.0)

    val laborTotalWithVat: Double
        get() = laborTotal + laborVatAmount

    val materialsTotal: Double
        get() = materialLines.sumOf { it.lineTotal }

    // Materials are added without VAT. With laborTotal 200, vatRate 21 and materials 80, the total
    // is 242 + 80 = 322.
    val totalAmount: Double
        get() = laborTotalWithVat + materialsTotal

    // The accepted number wins over the quote number. Blank values count as absent, so this is
    // null when both are missing.
    val displayNumber: String?
        get() = acceptedNumber?.takeIf { it.isNotBlank() } ?: quoteNumber?.takeIf { it.isNotBlank() }

    // VAT is applied only to the labor part, as in totalAmount; materials are added as they are.
    // With labor 100, vatRate 21 and materials 50 this gives 121 + 50 = 171. An id no line carries
    // gives 0.
    fun partidaAmount(partidaId: String): Double {
        val labor = laborLines.filter { it.partidaId == partidaId }.sumOf { it.lineTotal(hourlyRate) }
        val laborWithVat = labor * (1.0 + vatRate / 100.0)
        val materials = materialLines.filter { it.partidaId == partidaId }.sumOf { it.lineTotal }
        return laborWithVat + materials
    }
}
