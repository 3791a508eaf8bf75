package dev.servereditor.protocol

import kotlin.random.Random

/** Reconnect delays: doubling from [baseMs] up to [maxMs], each picked at random in its upper half. */
class Backoff(private val baseMs: Long, private val maxMs: Long, private val random: Random) {
    fun delay(attempt: Int): Long {
        val n = attempt.coerceIn(0, 62)
        val cap = if (baseMs > maxMs shr n) maxMs else baseMs shl n
        return maxOf(1L, cap / 2 + random.nextLong(cap - cap / 2 + 1))
    }
}
