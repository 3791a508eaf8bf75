package dev.servereditor.engine

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.RejectedExecutionException

/**
 * Every live leaderboard card, and the poller that keeps them fresh.
 *
 * One async top() per leaderboard every [HologramSpec.refreshTicks]. The result lands on a
 * queue and is applied on the next tick.
 *
 * [Live.inFlight] keeps one query per leaderboard outstanding: a tick that comes around while
 * the previous answer is still on its way skips the poll, never stacks a second one.
 *
 * A first register paints a loading line immediately. A re-register with an identical spec
 * paints nothing, so the card keeps every number on it.
 */
class Leaderboards(
    private val saved: SavedVariables,
    private val host: () -> HologramHost,
) {
    companion object {
        /** Shown while a first poll is in flight. */
        const val LOADING = "<gray>Loading…"
    }

    private class Live(val spec: HologramSpec, var nextAt: Long, var inFlight: Boolean = false)
    private class Answer(val entry: Live, val rows: List<ScoreRow>?, val failure: Throwable?)

    private val live = LinkedHashMap<String, Live>()
    /**
     * Polls complete on other threads and only add here. Only tick drains it.
     */
    private val answers = ConcurrentLinkedQueue<Answer>()

    /** Called with the card's spec when a poll completes with a failure. */
    var onFailure: (HologramSpec, Throwable) -> Unit = { _, _ -> }

    fun all(): List<HologramSpec> = live.values.map { it.spec }
    fun has(key: String): Boolean = key in live

    /**
     * Paint [spec] and start polling it, replacing any card with the same key. Returns false
     * (painting nothing) when the host could not place the card. A re-register with an
     * identical spec is a no-op, so the card does not flash through "Loading…".
     */
    fun register(spec: HologramSpec, now: Long): Boolean {
        val previous = live[spec.key]
        // With the same spec, keep the running entry, its timer and any poll in flight.
        if (previous?.spec == spec) return true
        // If placing fails, any previous entry stays tracked unchanged.
        if (!host().place(spec, LOADING)) return false
        // Replaces any previous entry, so only one timer runs per key.
        live[spec.key] = Live(spec, now)
        return true
    }

    /** Pick up [spec]'s timer without painting, unless the key is already tracked. */
    fun adopt(spec: HologramSpec, now: Long) {
        if (spec.key !in live) live[spec.key] = Live(spec, now)
    }

    /** Erase the card; the poller forgets it too. */
    fun remove(key: String) {
        if (live.remove(key) != null) host().remove(key)
    }

    /** A script rename re-keys every leaderboard it owned. */
    fun rename(from: String, to: String) {
        for (old in live.values.filter { it.spec.scriptId == from }.toList()) {
            live.remove(old.spec.key)
            val spec = old.spec.copy(scriptId = to)
            // The fresh entry keeps the old schedule. The old entry's pending answer is dropped by
            // tick's identity check.
            live[spec.key] = Live(spec, old.nextAt)
        }
        host().renameScript(from, to)
    }

    /** Drop entries that [wanted] rejects. */
    fun reconcile(wanted: (HologramSpec) -> Boolean) {
        // The specs are copied first because remove mutates live during the loop.
        for (spec in live.values.map { it.spec }.filterNot(wanted)) remove(spec.key)
    }

    /**
     * The ticker's callback body. Applies every ready answer (repainting on success, reporting
     * to [onFailure] otherwise), then starts a new poll for each leaderboard whose interval has
     * elapsed and that has none outstanding.
     */
    fun tick(now: Long) {
        while (true) {
            val answer = answers.poll() ?: break
            // This compares identity, not key, so an answer for a replaced entry never clears the
            // new entry's inFlight flag.
            val entry = answer.entry.takeIf { live[it.spec.key] === it } ?: continue   // removed or replaced while the poll was out
            entry.inFlight = false
            val rows = answer.rows
            if (rows == null) {                        // the line keeps its last text
                answer.failure?.let { onFailure(entry.spec, it) }
                continue
            }
            val h = host()
            h.update(
                entry.spec,
                Leaderboard.render(entry.spec, rows, h::nameOf),
            )
        }
        for (entry in live.values) {
            if (entry.inFlight || now < entry.nextAt) continue
            entry.inFlight = true
            // Polls are at least one tick apart: with refreshTicks 0 and now 100, the next poll is
            // due at 101.
            entry.nextAt = now + entry.spec.refreshTicks.coerceAtLeast(1L)
            try {
                saved.top(entry.spec.variable, entry.spec.count)
                    .whenComplete { rows, failure -> answers.add(Answer(entry, rows, failure)) }
            } catch (e: RejectedExecutionException) {
                // nextAt has already moved on, so the retry waits a full interval.
                entry.inFlight = false  // the next interval retries
            }
        }
    }
}
