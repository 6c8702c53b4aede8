package com.draleria.shared.data

import com.draleria.shared.model.PendingPaymentAlert

/** Orders alerts by pending amount, highest first. */
class PendingAmountComparator : Comparator<PendingPaymentAlert> {
    /**
     * Passing b before a reverses the natural order, giving highest first.
     */
    override fun compare(a: PendingPaymentAlert, b: PendingPaymentAlert): Int =
        compareValues(b.pendienteCobro, a.pendienteCobro)
}
