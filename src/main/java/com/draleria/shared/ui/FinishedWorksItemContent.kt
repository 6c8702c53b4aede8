package com.draleria.shared.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class FinishedWorksItemContent(
    private val items: List<FinishedWorkRow>,
    private val onOpenPayments: (FinishedWorkRow) -> Unit,
    private val onOpenBilling: (FinishedWorkRow) -> Unit,
    private val categoryState: MutableState<String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Itemscope bits are unset, so compare it now: 4 means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        // Same for index, using 32 for changed and 16 for unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when both report unchanged, bit 1 is clear, bit 128 is set and the composer
        // allows skipping.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val row = items[index]
            val itemChanged = dirty and 14
            composer.startReplaceGroup(-569474261)
            sourceInformation(
                composer,
                "CN(row)*186@8203L33,187@8274L32,183@8018L311:FinishedWorksDesktopUi.kt#2yynz",
            )
            // Exact, case-sensitive match; any other category renders as not pending.
            val pendingCategory = categoryState.value == "pending_payment"
            sourceInformationMarkerStart(composer, 1644203490, "CC(remember):FinishedWorksDesktopUi.kt#9igjgp")
            // Kept across recompositions until the callback or row instance changes, so the row
            // gets the same lambda.
            val paymentsAction = composer.cache(composer.changed(onOpenPayments) or composer.changedInstance(row)) {
                { onOpenPayments(row) }
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1644205761, "CC(remember):FinishedWorksDesktopUi.kt#9igjgp")
            val billingAction = composer.cache(composer.changed(onOpenBilling) or composer.changedInstance(row)) {
                { onOpenBilling(row) }
            }
            sourceInformationMarkerEnd(composer)
            FinishedWorkDesktopRow(row, pendingCategory, paymentsAction, billingAction, composer, 14 and (itemChanged shr 3))
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves the previously emitted row in place.
            composer.skipToGroupEnd()
        }
    }
}
