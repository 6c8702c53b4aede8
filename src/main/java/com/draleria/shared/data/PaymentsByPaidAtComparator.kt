package com.draleria.shared.data

import com.draleria.shared.model.BudgetPayment

/** Orders payments by payment time, newest first. */
class PaymentsByPaidAtComparator : Comparator<BudgetPayment> {
    /**
     * Swapping the arguments gives descending order; equal times compare as zero.
     */
    override fun compare(a: BudgetPayment, b: BudgetPayment): Int =
        compareValues(b.paidAtMillis, a.paidAtMillis)
}
