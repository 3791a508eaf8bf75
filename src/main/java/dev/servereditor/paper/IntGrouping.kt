package dev.servereditor.paper

import kotlin.collections.Grouping

/** Groups integers by their own value. */
class IntGrouping(
    private val source: Iterable<Int>,
) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()

    /**
     * Each element is its own key, so eachCount tallies repeats: [3, 3, 5] gives {3=2, 5=1}.
     */
    override fun keyOf(element: Int): Int = element
}
