/*
 * Combines per-budget paid-total flows into one map from each budget id to its latest total.
 */
package com.draleria.shared.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class PaidTotalsCombineFlow(
    private val flowArray: Array<Flow<Pair<String, Double>>>
) : Flow<Map<String, Double>> {

    override suspend fun collect(collector: FlowCollector<Map<String, Double>>) {
        // Emits only after every flow has produced a value, then again whenever any flow emits.
        combine(*flowArray) { pairs ->
            val result = mutableMapOf<String, Double>()
            pairs.forEach { (id, total) -> result[id] = total }
            result
        }.collect(collector)
    }
}
