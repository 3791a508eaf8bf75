package dev.servereditor.engine

/**
 * Cooldown end ticks per key. A key is present only while a cooldown has been started and not yet
 * swept or cleared.
 */
class Cooldowns {
    private val until = HashMap<CooldownKey, Long>()

    /** Ticks left on this cooldown, zero when a run may start now. */
    fun left(key: CooldownKey, now: Long): Long = until[key]?.minus(now)?.coerceAtLeast(0) ?: 0

    fun start(key: CooldownKey, now: Long, ticks: Long) {
        // Zero or negative ticks clears the cooldown. The length is capped at Int.MAX_VALUE ticks.
        if (ticks > 0L) until[key] = now + ticks.coerceAtMost(Int.MAX_VALUE.toLong())
        else until.remove(key)
    }

    /** Moves every cooldown of script [from] over to script [to]. */
    fun rename(from: String, to: String) {
        // Collected into a separate map first, because the keys of [until] change below.
        val moved = until.filterKeys { it.scriptId == from }
        moved.keys.forEach { until.remove(it) }
        moved.forEach { (key, value) -> until[key.copy(scriptId = to)] = value }
    }

    /** Drops the cooldowns that have run out by [now]. */
    fun sweep(now: Long) {
        until.values.removeIf { it <= now }
    }

    val size: Int get() = until.size
}
