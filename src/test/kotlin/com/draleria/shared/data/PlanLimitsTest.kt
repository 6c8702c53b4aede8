/*
 * Checks the free-plan budget limits: which statuses take a draft or sent slot, and how live
 * counts can skip one budget by id. It also checks how a stored lifetime counter combines with the
 * live count, and when violation returns the draft or sent message instead of null. Lists come
 * from the budgets helper, and violation takes the Pro flag as its first argument.
 */
package com.draleria.shared.data

import com.draleria.shared.data.PlanLimits.DRAFT_LIMIT_MESSAGE
import com.draleria.shared.data.PlanLimits.SENT_LIMIT_MESSAGE
import com.draleria.shared.model.Budget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlanLimitsTest {
    /**
     * Ids are the prefix followed by a 1-based index, so budgets("draft", 2) yields draft1 and
     * draft2, the ids that the excludeId and replacedBudgetId cases name.
     */
    private fun budgets(status: String, n: Int, prefix: String = status) =
        (1..n).map { Budget(id = "$prefix$it", status = status) }

    @Test
    fun slotsCountOccupiedStatusesOnly() {
        listOf(null, "", "  ", "draft", "archived").forEach { assertFalse(PlanLimits.isSentSlot(it), "$it") }
        listOf("sent", "accepted", "rejected").forEach { assertTrue(PlanLimits.isSentSlot(it), it) }
        assertTrue(PlanLimits.isDraftSlot("draft"))
        assertFalse(PlanLimits.isDraftSlot("archived"))
        // Seven budgets: the drafts count 2, and sent plus accepted count 2, while the three
        // archived ones take no slot.
        val list = budgets("draft", 2) + budgets("sent", 1) + budgets("accepted", 1) + budgets("archived", 3)
        assertEquals(2, PlanLimits.countDraftsLive(list))
        assertEquals(1, PlanLimits.countDraftsLive(list, excludeId = "draft1"))
        assertEquals(2, PlanLimits.countSentLive(list))
        assertEquals(1, PlanLimits.countSentLive(list, excludeId = "accepted1"))
        // The three cases agree with taking the larger of the stored and live counts, with a null
        // stored count giving the live one: 7 wins over 2, and 5 wins over 1.
        assertEquals(2, PlanLimits.effectiveLifetimeUsed(null, 2))
        assertEquals(7, PlanLimits.effectiveLifetimeUsed(7, 2))
        assertEquals(5, PlanLimits.effectiveLifetimeUsed(1, 5))
    }

    @Test
    fun draftLimitBlocksNewDraftsOnly() {
        val nine = budgets("draft", 9)
        val ten = budgets("draft", 10)
        fun v(list: List<Budget>, id: String?, from: String?, lifetime: Int? = null, replaced: String? = null, pro: Boolean = false) =
            PlanLimits.violation(pro, list, id, from, "draft", lifetimeDraftCount = lifetime, replacedBudgetId = replaced)
        assertNull(v(nine, null, null))
        // Nine drafts pass and ten block a new one, so the tenth draft is the last one allowed.
        assertEquals(DRAFT_LIMIT_MESSAGE, v(ten, null, null))
        assertNull(v(ten, null, null, pro = true), "Pro is never limited")
        assertNull(v(ten, "draft1", "draft"), "editing an existing draft")
        assertEquals(DRAFT_LIMIT_MESSAGE, v(emptyList(), null, null, lifetime = 10), "lifetime counter counts")
        assertNull(v(ten, "draft1", null), "the saved doc is not counted twice")
        // Leaving draft3 out of the count leaves nine drafts, under the limit.
        assertNull(v(ten, null, null, replaced = "draft3"), "replaced budget frees its slot")
        assertNull(v(budgets("sent", 20), null, null), "sent budgets do not use draft slots")
    }

    @Test
    fun sentLimitBlocksNewSendsOnly() {
        // Two sent and one accepted fill three sent slots, and the archived and draft budgets take
        // none. drop(1) removes sent1 and leaves two, so the first case passes.
        val three = budgets("sent", 2) + budgets("accepted", 1) + budgets("archived", 5) + budgets("draft", 12)
        fun v(list: List<Budget>, id: String?, from: String?, to: String = "sent", lifetime: Int? = null) =
            PlanLimits.violation(false, list, id, from, to, lifetimeSentCount = lifetime)
        assertNull(v(three.drop(1), "d", "draft"))
        assertEquals(SENT_LIMIT_MESSAGE, v(three, "d", "draft"))
        assertEquals(SENT_LIMIT_MESSAGE, v(emptyList(), "d", "draft", lifetime = 3))
        assertNull(v(three, "sent1", "sent"), "re-sending an existing send")
        assertNull(v(three, "d", "draft", to = "archived"), "archiving is never blocked")
        assertNull(PlanLimits.violation(true, three, "d", "draft", "sent", lifetimeSentCount = 99))
    }
}
