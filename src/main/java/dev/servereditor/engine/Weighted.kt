package dev.servereditor.engine

import kotlin.math.abs
import kotlin.random.Random

/** Weighted random draws. */
object Weighted {

    /** A weighted draw over [weights]; returns the chosen index.
     *  @throws IllegalArgumentException with an operator-facing message on any weight problem. */
    fun pick(weights: List<Double>, random: Random): Int {
        require(weights.isNotEmpty()) { "nothing to pick from" }
        // Also rejects infinity and NaN, since NaN fails both comparisons.
        require(weights.all { it >= 0.0 && abs(it) <= Double.MAX_VALUE }) {
            "every chance must be 0 or more"
        }
        val total = weights.sum()
        require(total > 0) { "at least one chance must be more than 0" }

        var roll = random.nextDouble() * total
        for ((i, w) in weights.withIndex()) {
            // Zero weights are never chosen. With [1, 0, 3] and roll 2.5, index 0 leaves 1.5,
            // index 1 is skipped, and 1.5 < 3 picks index 2.
            if (w <= 0) continue
            if (roll < w) return i
            roll -= w
        }
        // Float rounding can walk roll past the end; the last entry with weight wins that sliver.
        return weights.indexOfLast { it > 0 }
    }
}
