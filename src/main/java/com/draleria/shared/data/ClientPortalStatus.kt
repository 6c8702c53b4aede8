/*
 * Builds Spanish status text for a budget from its send time, client-portal view times and link
 * flag. clientPortalSentStatusParts returns one of three part lists, with a tone on each part.
 * clientPortalSentStatusLine joins those parts, and formatSentAgo and the viewed branch share
 * daysSince for whole-day counts. clientPortalListHint gives a separate short label for the
 * general list.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.model.BudgetStatus

/** Partes del estado de envío del portal del cliente, cada una con su tono. */
fun clientPortalSentStatusParts(
    budget: Budget,
    nowMillis: Long = System.currentTimeMillis(),
): List<ClientPortalStatusPart> {
    val sent = formatSentAgo(budget.sentAtMillis, nowMillis)
    // Prefers the last view time over the first, so the days shown count from the most recent
    // opening.
    val viewedAt = budget.clientPortalLastViewedAtMillis ?: budget.clientPortalViewedAtMillis
    // A viewed budget takes precedence over an active link, and a non-positive timestamp counts as
    // not viewed.
    if (viewedAt != null && viewedAt > 0L) {
        // Example: a view 36 hours ago gives 1, so the text is "visto ayer".
        val days = daysSince(viewedAt, nowMillis) ?: 0
        val viewed = when (days) {
            0 -> "visto hoy"
            1 -> "visto ayer"
            else -> "visto hace $days días"
        }
        return listOf(
            ClientPortalStatusPart(sent, ClientPortalStatusTone.SENT_OK),
            ClientPortalStatusPart(viewed, ClientPortalStatusTone.VIEWED_OK),
            ClientPortalStatusPart("sin respuesta", ClientPortalStatusTone.NO_REPLY),
        )
    }
    if (budget.clientPortalLinkActive) {
        return listOf(
            ClientPortalStatusPart(sent, ClientPortalStatusTone.SENT_OK),
            ClientPortalStatusPart("enlace enviado", ClientPortalStatusTone.LINK_PENDING),
            ClientPortalStatusPart("aún no abierto", ClientPortalStatusTone.NOT_OPENED),
        )
    }
    // Neither viewed nor link active, so only the sent part and "sin respuesta" remain.
    return listOf(
        ClientPortalStatusPart(sent, ClientPortalStatusTone.SENT_OK),
        ClientPortalStatusPart("sin respuesta", ClientPortalStatusTone.NO_REPLY),
    )
}

/** Une los textos de las partes de estado en una sola línea separada por « · ». */
fun clientPortalSentStatusLine(
    budget: Budget,
    nowMillis: Long = System.currentTimeMillis(),
): String = clientPortalSentStatusParts(budget, nowMillis).joinToString(" · ") { it.text }

/** Texto de cuánto hace que se envió; sin fecha válida solo queda "Enviado". */
fun formatSentAgo(sentAtMillis: Long?, nowMillis: Long = System.currentTimeMillis()): String {
    val days = daysSince(sentAtMillis, nowMillis) ?: return "Enviado"
    return when (days) {
        0 -> "Enviado hoy"
        1 -> "Enviado hace 1 día"
        else -> "Enviado hace $days días"
    }
}

/**
 * Counts elapsed 24-hour periods rather than calendar days, truncating the remainder. For example,
 * 50 hours elapsed gives 2. A null or non-positive start gives null, and a start in the future is
 * clamped to 0.
 */
private fun daysSince(fromMillis: Long?, nowMillis: Long): Int? {
    val t = fromMillis ?: return null
    if (t <= 0L) return null
    val dayMs = 86_400_000L
    return ((nowMillis - t) / dayMs).toInt().coerceAtLeast(0)
}

/** Etiqueta corta para la lista general (cualquier estado). */
fun clientPortalListHint(budget: Budget): String? = when {
    // The first matching case wins, so an accepted budget with no start date shows "Sin fecha"
    // even when it is signed. A start date of 0 counts as missing.
    BudgetStatus.isActiveAccepted(budget) && (budget.startDateMillis ?: 0L) <= 0L -> "Sin fecha"
    budget.hasClientSignature -> "Firmado"
    // Unlike the parts list, any non-null view time counts as viewed here, even 0.
    budget.status == "sent" && (budget.clientPortalViewedAtMillis != null || budget.clientPortalLastViewedAtMillis != null) ->
        "Visto"
    budget.status == "sent" && budget.clientPortalLinkActive -> "Enlace activo"
    else -> null
}
