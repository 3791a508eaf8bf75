/*
 * Two shared presets: REQUESTS allows a burst of 40 at 20 per second, WRITES a burst of 10 at 1
 * per second.
 */
package dev.servereditor.protocol

public object RateLimits {
    public val REQUESTS: RateLimit = RateLimit(burst = 40, perSecond = 20.0)

    public val WRITES: RateLimit = RateLimit(burst = 10, perSecond = 1.0)
}
