/*
 * Tests the texts that tell the office how far a sent budget has got with the client. One group is
 * the three-part status line and its tones for sent, viewed or link state, and reply. The others
 * are the relative sent age and the short hint shown in budget lists. Times are fixed day counts
 * around now, so expected day phrases can be checked exactly.
 */
package com.draleria.shared.data

import com.draleria.shared.data.ClientPortalStatusTone.LINK_PENDING
import com.draleria.shared.data.ClientPortalStatusTone.NOT_OPENED
import com.draleria.shared.data.ClientPortalStatusTone.NO_REPLY
import com.draleria.shared.data.ClientPortalStatusTone.SENT_OK
import com.draleria.shared.data.ClientPortalStatusTone.VIEWED_OK
import com.draleria.shared.model.Budget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ClientPortalStatusTest {
    private val day = 86_400_000L
    /**
     * now is a whole number of days after the epoch, and sent is exactly five days before it.
     */
    private val now = 1_000 * day
    private val sent = Budget(status = "sent", sentAtMillis = now - 5 * day)

    @Test
    fun sentStatusPartsByViewState() {
        // The last view, 36 h ago, is preferred over the first view four days ago and reads as
        // yesterday. When only the first view exists, it is used instead.
        val viewed = sent.copy(clientPortalViewedAtMillis = now - 4 * day, clientPortalLastViewedAtMillis = now - 36 * 3_600_000L, clientPortalLinkActive = true)
        assertEquals("Enviado hace 5 días · visto ayer · sin respuesta", clientPortalSentStatusLine(viewed, now))
        assertEquals(listOf(SENT_OK, VIEWED_OK, NO_REPLY), clientPortalSentStatusParts(viewed, now).map { it.tone })
        assertEquals("Enviado hace 5 días · visto hace 4 días · sin respuesta", clientPortalSentStatusLine(sent.copy(clientPortalViewedAtMillis = now - 4 * day), now))
        // A view time in the future is shown as today.
        assertEquals("visto hoy", clientPortalSentStatusParts(sent.copy(clientPortalViewedAtMillis = now + day), now)[1].text)
        // With the link active and a last-view time of 0, the parts treat the budget as not yet
        // opened.
        assertEquals(
            listOf(SENT_OK, LINK_PENDING, NOT_OPENED),
            clientPortalSentStatusParts(sent.copy(clientPortalLinkActive = true, clientPortalLastViewedAtMillis = 0L), now).map { it.tone },
        )
        assertEquals("Enviado hace 5 días · enlace enviado · aún no abierto", clientPortalSentStatusLine(sent.copy(clientPortalLinkActive = true), now))
        assertEquals("Enviado · sin respuesta", clientPortalSentStatusLine(sent.copy(sentAtMillis = null), now))

        // A sent time of 0 gives just the label. Anything less than a full day ago, or in the
        // future, is today, and exactly one day uses the singular.
        assertEquals("Enviado", formatSentAgo(0L, now))
        assertEquals("Enviado hoy", formatSentAgo(now + day, now))
        assertEquals("Enviado hoy", formatSentAgo(now - day + 1, now))
        assertEquals("Enviado hace 1 día", formatSentAgo(now - day, now))
    }

    @Test
    fun listHintPrecedence() {
        // An accepted budget signed externally reads Sin fecha until it has a start date, and a
        // start of 0 counts as none. Once it has a date, or is finished, it reads Firmado.
        val accepted = Budget(status = "accepted", acceptanceSignedAtMillis = 5L, acceptanceType = "external")
        assertEquals("Sin fecha", clientPortalListHint(accepted))
        assertEquals("Sin fecha", clientPortalListHint(accepted.copy(startDateMillis = 0L)))
        assertEquals("Firmado", clientPortalListHint(accepted.copy(startDateMillis = 10L)))
        assertEquals("Firmado", clientPortalListHint(accepted.copy(workFinished = true)))
        // A signature time without an acceptance type gives no hint.
        assertNull(clientPortalListHint(Budget(status = "accepted", startDateMillis = 10L, acceptanceSignedAtMillis = 5L)), "time without proof")
        // For the list hint, a last-view time of 0 is enough for Visto, whereas the status parts
        // at 371 treat it as not opened.
        assertEquals("Visto", clientPortalListHint(sent.copy(clientPortalLastViewedAtMillis = 0L, clientPortalLinkActive = true)))
        assertEquals("Enlace activo", clientPortalListHint(sent.copy(clientPortalLinkActive = true)))
        assertNull(clientPortalListHint(sent))
        // A draft gets no hint whatever its portal fields say.
        assertNull(clientPortalListHint(Budget(status = "draft", clientPortalLinkActive = true, clientPortalViewedAtMillis = 3L)))
    }
}
