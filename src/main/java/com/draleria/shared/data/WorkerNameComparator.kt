/*
 * Orders workers by name ignoring letter case, by comparing the lowercased names; names that
 * differ only in case compare equal.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeWorker
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class WorkerNameComparator : Comparator<OfficeWorker> {
  override fun compare(a: OfficeWorker, b: OfficeWorker): Int =
      compareValues(a.name.lowercase(), b.name.lowercase())
}
