/*
 * Comparator that uses a previous comparator first and breaks its ties with the natural order of
 * the pair's first element.
 */
package dev.servereditor.paper

import kotlin.comparisons.compareValues

class ThenByKey<T : Comparable<T>>(
    private val previousComparator: Comparator<Pair<T, Int>>,
) : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Example: following ByCountDescending, ("b",2), ("a",2) and ("c",5) sort as c, a, b.
        return if (previousCompare != 0) previousCompare else compareValues(a.first, b.first)
    }
}
