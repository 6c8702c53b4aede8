/*
 * Supplies a null-filled array sized to the number of combined flows, one slot per flow.
 */
package com.draleria.shared.data

import kotlinx.coroutines.flow.Flow

class PaidTotalsCombineArrayFactory(
    private val flowArray: Array<Flow<Pair<String, Double>>>,
) : () -> Array<Pair<String, Double>?> {
    override fun invoke(): Array<Pair<String, Double>?> = arrayOfNulls(flowArray.size)
}
