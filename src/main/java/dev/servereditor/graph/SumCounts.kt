package dev.servereditor.graph

// Reference to Int::plus, used to sum counts while checking edges.
internal object SumCounts : (Int, Int) -> Int {
    /**
     * This is plain Int addition, so a sum past Int.MAX_VALUE wraps to a negative number.
     */
    override fun invoke(left: Int, right: Int): Int = left.plus(right)
}
