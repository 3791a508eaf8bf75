package dev.servereditor.engine

/**
 * Drives `repeating_timer` trigger scripts.
 *
 * [tick] is called once per server tick. It asks the router which timer
 * subscriptions exist and runs each one whose period has come due. Each
 * subscription's schedule is kept in a beat anchored to when the timer was
 * first seen.
 */
class TimerScheduler(
    private val router: EventRouter,
    private val engine: Engine,
    private val world: () -> String? = { null }
) {
    companion object {
        const val TYPE = "repeating_timer"
    }

    // next is the first tick on which the timer may fire again.
    private class Beat(var interval: Long, var next: Long)
    private val beats = HashMap<String, Beat>()

    /** Fired per subscription whose script body actually ran this tick. */
    var onFire: (EventRouter.Subscription, now: Long) -> Unit = { _, _ -> }

    /** Run every due timer subscription once; call once per server tick. */
    fun tick() {
        val now = engine.now
        val subs = router.subscribers(TYPE)
        if (subs.isEmpty()) {
            // With no timers left, every phase is forgotten, so later timers start freshly
            // anchored.
            beats.clear()
            return
        }
        // Drop beats of timers that are no longer subscribed (key = script:trigger)
        beats.keys.retainAll(subs.map { key(it) }.toSet())

        for (s in subs) {
            val interval = ticks(s)
            val key = key(s)
            // Counting the current tick, the first fire comes one interval later: at now=100 with
            // interval 20 it fires at 119.
            val beat = beats.getOrPut(key) { Beat(interval, now - 1 + interval) }
            if (beat.interval != interval) { // the interval changed: re-anchor
                beat.interval = interval
                beat.next = now - 1 + interval
            }
            if (now < beat.next) continue

            // One fire per due period; if several slots were missed the body
            // runs only once and the schedule moves on from now
            val next = beat.next + interval
            // Example: next=119, interval=20, now=160 gives 139, which is already past, so next
            // becomes 180.
            beat.next = if (next <= now) now + interval else next
            // onFire runs only when trigger returns non-null; the schedule has already advanced
            // either way.
            if (engine.trigger(s.script, s.trigger, emptyMap(), world()) != null) onFire(s, now)
        }
    }

    /** A script was renamed: its timers' beats are copied to the new name to keep their phase. */
    fun rename(from: String, to: String) {
        // Old-name entries stay and are dropped by the next tick's retainAll if they are no longer
        // subscribed.
        val moved = beats.filterKeys { it.startsWith("$from:") }
        moved.forEach { (key, beat) ->
            beats["$to:" + key.removePrefix("$from:")] = Beat(beat.interval, beat.next)
        }
    }

    private fun ticks(s: EventRouter.Subscription): Long {
        val seconds = (s.filters["seconds"] as? NumberValue)?.value ?: 1.0
        // 20 ticks per second: 0.5 s gives 10 ticks; anything that rounds below 1 becomes 1.
        return (Math.round(seconds * 20)).coerceAtLeast(1L)
    }

    /** Beat key: script id and trigger id. */
    private fun key(s: EventRouter.Subscription) = "${s.script.id}:${s.trigger.id}"
}
