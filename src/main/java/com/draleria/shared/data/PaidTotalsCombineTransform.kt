/*
 * Emits a map from budget id to total built from the combined pairs, and every slot must be
 * non-null.
 */
package com.draleria.shared.data

import kotlinx.coroutines.flow.FlowCollector

class PaidTotalsCombineTransform {
    suspend operator fun FlowCollector<Map<String, Double>>.invoke(pairs: Array<Pair<String, Double>?>) {
        emit(pairs.associate { it!!.first to it.second })
    }
}
