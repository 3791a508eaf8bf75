/*
 * Holds a burst size and per-second rate; each bucket() call builds a new TokenBucket with the
 * caller's clock.
 */
package dev.servereditor.protocol

public data class RateLimit(val burst: Int, val perSecond: Double) {
    public fun bucket(clock: () -> Long): TokenBucket =
        TokenBucket(burst, perSecond, clock)
}
