package com.draleria.shared.ui

/** Ordena tripletas por su tercer valor, de mayor a menor. */
private class DesktopPlanSceneDescendingComparator : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Every element must be a Triple whose third value is a Float or null, otherwise the cast
        // throws.
        val ta = a as Triple<*, *, *>
        val tb = b as Triple<*, *, *>
        // Arguments are swapped to sort in descending order, so triples whose third value is null
        // sort last.
        return compareValues(tb.third as Float?, ta.third as Float?)
    }
}
