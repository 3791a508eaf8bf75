/*
 * Orders (value, count) pairs by count, largest first, and ignores the first component.
 */
package dev.servereditor.paper

import kotlin.comparisons.compareValues

class ByCountDescending<T> : Comparator<Pair<T, Int>> {
    /**
     * The arguments are swapped to reverse the order: counts 3 and 7 put the 7 first. Equal counts
     * give 0.
     */
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>) =
        compareValues(b.second, a.second)
}
