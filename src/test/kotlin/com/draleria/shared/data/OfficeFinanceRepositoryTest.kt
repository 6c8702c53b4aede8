/*
 * Checks payments and the figures built from them for the seeded owner's budgets.
 * observePaidTotals sums payment amounts per budget. observePendingPayments combines each finished
 * budget's total, its extras and its payments, and drops work paid in full. Writes are awaited
 * through the observed streams before asserting.
 */
package com.draleria.shared.data

import com.draleria.shared.StandInRule
import com.draleria.shared.model.BudgetPaymentType
import com.draleria.shared.within
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals

class OfficeFinanceRepositoryTest {
    @get:Rule
    val standIn = StandInRule()

    private val finance = OfficeFinanceRepository()

    @Test
    fun `payments are added and deleted, and the paid totals follow`() = runBlocking {
        // The note is trimmed on save, and the payment date is given explicitly here.
        val id = finance.addPayment("b-finished-cuadro", BudgetPaymentType.ANTICIPO, 100.0, 1_797_000_000_000L, " Bizum ")
            .getOrThrow()
        val payments = finance.observePayments("b-finished-cuadro").within { it.size == 2 }
        // The new payment lists ahead of the seeded "pay-cuenta".
        assertEquals(listOf(id, "pay-cuenta"), payments.map { it.id })
        assertEquals(BudgetPaymentType.ANTICIPO, payments[0].type)
        assertEquals("Bizum", payments[0].note)
        // A repeated budget id collapses into one key, and a budget with no payments maps to 0.0.
        // 250 is the seeded 150 plus the new 100.
        assertEquals(
            mapOf("b-finished-cuadro" to 250.0, "b-accepted-cocina" to 300.0, "b-draft-bano" to 0.0),
            finance.observePaidTotals(listOf("b-finished-cuadro", "b-accepted-cocina", "b-draft-bano", "b-finished-cuadro")).within(),
        )

        finance.deletePayment("b-finished-cuadro", id).getOrThrow()
        // The delete takes the total back to the seeded 150.
        assertEquals(mapOf("b-finished-cuadro" to 150.0), finance.observePaidTotals(listOf("b-finished-cuadro")).within())
    }

    @Test
    fun `pending-payment alerts add the extras and drop work paid in full`() = runBlocking {
        val budgets = OfficeBudgetRepository().getBudgetsOnce().getOrThrow()
        val clients = OfficeClientRepository().observeClients().within()
        assertEquals(45.0, finance.observeExtrasForBudget("b-finished-cuadro").within())

        // Finished work: b-finished-cuadro (405.82 + 45 extras, 150 paid) and b-invoiced-garaje (paid in full).
        val alert = finance.observePendingPayments(budgets, clients).within().single()
        assertEquals("b-finished-cuadro", alert.budgetId)
        // Remaining to collect: 405.82 + 45 − 150 = 300.82.
        assertEquals(300.82, alert.pendienteCobro, 1e-6)
        assertEquals(45.0, alert.extrasTotal)
        assertEquals("611555666", alert.phone)

        // Paying exactly the remainder, with no date given, clears the only alert.
        finance.addPayment("b-finished-cuadro", BudgetPaymentType.LIQUIDACION, 300.82).getOrThrow()
        assertEquals(emptyList(), finance.observePendingPayments(budgets, clients).within { it.isEmpty() })
    }
}
