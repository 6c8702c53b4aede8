/*
 * Holds the string codes for a budget's status, three sets of display labels for them, and two
 * display orders. A budget counts as completed work when its status is ACCEPTED and workFinished
 * is set; the status is never compared with COMPLETED_WORK here. The remaining predicates split
 * accepted budgets further by the invoiced flag and by whether a work start time is set.
 */
package com.draleria.shared.model

/**
 * Status values stored in [Budget.status].
 */
object BudgetStatus {
    const val DRAFT = "draft"
    const val SENT = "sent"
    const val ACCEPTED = "accepted"
    const val REJECTED = "rejected"
    const val ARCHIVED = "archived"

    /**
     * Unknown codes fall through and are returned unchanged. The three label functions differ only
     * in wording: SENT is worded differently in each, and filterLabel uses plurals.
     */
    fun shortLabel(status: String): String = when (status) {
        DRAFT -> "Por enviar"
        SENT -> "Pendiente respuesta"
        ACCEPTED -> "Aceptado"
        REJECTED -> "Rechazado"
        ARCHIVED -> "Registro"
        COMPLETED_WORK -> "Terminado"
        else -> status
    }

    fun filterLabel(status: String): String = when (status) {
        DRAFT -> "Por enviar"
        SENT -> "Enviados"
        ACCEPTED -> "Aceptados"
        REJECTED -> "Rechazados"
        ARCHIVED -> "Registro"
        COMPLETED_WORK -> "Terminados"
        else -> status
    }

    /** Etiqueta corta para badges. */
    fun badgeLabel(status: String): String = when (status) {
        DRAFT -> "Por enviar"
        SENT -> "Enviado"
        ACCEPTED -> "Aceptado"
        REJECTED -> "Rechazado"
        ARCHIVED -> "Registro"
        COMPLETED_WORK -> "Terminado"
        else -> status
    }

    /** Orden de los filtros de estado. */
    val officeFilterOrder: List<String> =
        listOf(DRAFT, SENT, ACCEPTED, REJECTED, ARCHIVED)

    /**
     * Because it is a const, it is inlined, so declaring it after officeFilterOrder does not
     * affect the list built below. officeFilterOrder leaves it out.
     */
    const val COMPLETED_WORK = "completed_work"

    /** Orden de columnas del panel, incluyendo obras terminadas. */
    val officeDashboardOrder: List<String> =
        listOf(
            DRAFT,
            SENT,
            ACCEPTED,
            COMPLETED_WORK,
            REJECTED,
            ARCHIVED
        )

    /**
     * isPendingInvoice and isInvoicedWork split these budgets by the invoiced flag, so every
     * completed budget matches exactly one of them.
     */
    fun isCompletedWork(budget: Budget): Boolean =
        budget.status == ACCEPTED && budget.workFinished

    /** Obra finalizada pendiente de marcar facturada. */
    fun isPendingInvoice(budget: Budget): Boolean =
        isCompletedWork(budget) && !budget.invoiced

    /** Obra finalizada y ya facturada. */
    fun isInvoicedWork(budget: Budget): Boolean =
        isCompletedWork(budget) && budget.invoiced

    /**
     * This never overlaps isCompletedWork: an ACCEPTED budget matches here while workFinished is
     * false, and moves to completed work once it is true.
     */
    fun isActiveAccepted(budget: Budget): Boolean =
        budget.status == ACCEPTED && !budget.workFinished

    /**
     * This and isAcceptedPendingStart split active accepted budgets by whether workStartedAtMillis
     * is null, so each such budget matches exactly one of them.
     */
    fun hasWorkStarted(budget: Budget): Boolean =
        isActiveAccepted(budget) && budget.workStartedAtMillis != null

    fun isAcceptedPendingStart(budget: Budget): Boolean =
        isActiveAccepted(budget) && budget.workStartedAtMillis == null
}
