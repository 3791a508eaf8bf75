package dev.servereditor.engine

import kotlin.collections.ArrayDeque

/**
 * Per-script hit timestamps inside a trailing window.
 */
class LimitHits {
    private val hits = HashMap<String, ArrayDeque<Long>>()

    /** Records a hit at [now] and returns how many hits fall inside the trailing [window]. */
    fun hit(scriptId: String, now: Long, window: Long): Int {
        val q = hits.getOrPut(scriptId) { ArrayDeque() }
        q.addLast(now)
        // A hit exactly window old is dropped: with window 20 at now 120, a hit at 100 no longer
        // counts.
        while (q.isNotEmpty() && q.first() <= now - window) q.removeFirst()
        return q.size
    }

    fun clear(scriptId: String) { hits.remove(scriptId) }
}
