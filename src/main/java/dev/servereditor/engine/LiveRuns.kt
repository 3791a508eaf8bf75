/*
 * Tracks live runs in a set, with counts per script id and per starter within each script; counts
 * change only when the set actually gains or loses a run.
 */
package dev.servereditor.engine

import java.util.HashMap
import java.util.HashSet
import java.util.UUID

class LiveRuns {
    private val runs = HashSet<Run>()
    private val perScript = HashMap<String, Int>()
    private val perPlayer = HashMap<String, HashMap<UUID, Int>>()

    fun add(run: Run) {
        // Adding a run that is already present does nothing, so its counts are never doubled.
        if (!runs.add(run)) return
        val id = run.script.id
        perScript.merge(id, 1, Int::plus)
        // A run without a starter counts toward the script total only.
        run.starter?.let { perPlayer.getOrPut(id) { HashMap() }.merge(it, 1, Int::plus) }
    }

    // Counts that would drop to zero are removed from the maps instead.
    fun remove(run: Run) {
        if (!runs.remove(run)) return
        val id = run.script.id
        perScript.computeIfPresent(id) { _, n -> if (n <= 1) null else n - 1 }
        // Once a script's last starter count is gone, its now-empty player map is removed too.
        run.starter?.let { s -> perPlayer[id]?.apply { computeIfPresent(s) { _, n -> if (n <= 1) null else n - 1 }; if (isEmpty()) perPlayer.remove(id) } }
    }

    fun script(scriptId: String) = perScript[scriptId] ?: 0
    fun player(scriptId: String, player: UUID) = perPlayer[scriptId]?.get(player) ?: 0
}
