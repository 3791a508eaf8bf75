package dev.servereditor.protocol

import kotlin.math.ceil
import kotlin.math.max

/** Token bucket rate limiter. */
class TokenBucket(
    private val capacity: Int,
    private val perSecond: Double,
    private val clock: () -> Long,
) {
    private var tokens = capacity.toDouble()
    private var at = clock()

    /** Take one token; returns 0 if allowed, else the ms until one is available. */
    fun take(): Long {
        val now = clock()
        // Refill assumes clock() returns milliseconds and caps at capacity.
        tokens = minOf(capacity.toDouble(), tokens + (now - at) / 1000.0 * perSecond)
        at = now
        if (tokens >= 1.0) {
            tokens -= 1.0
            return 0
        }
        // Denials never return 0, which means allowed. Example: 0.5 tokens at 2/s waits 250 ms.
        return max(1L, ceil((1 - tokens) / perSecond * 1000).toLong())
    }

    fun reset() {
        tokens = capacity.toDouble()
        at = clock()
    }
}
