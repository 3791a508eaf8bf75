/*
 * Keeps variables in memory in a two-level concurrent map. The outer map is keyed by the owner
 * UUID string, with the empty string for globals. Separate maps hold player names and script
 * versions. save creates an owner's inner map on demand. Reads return copies, and index and
 * topNumbers rescan every owner on each call.
 */
package dev.servereditor.engine

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-local [VariableStore] that keeps all values in memory.
 */
class InMemoryStore : VariableStore {
    private val data = ConcurrentHashMap<String, ConcurrentHashMap<String, StoredValue>>()

    /**
     * A null owner becomes the empty-string key, which loadAll, index and reset use to tell
     * globals from players.
     */
    private fun key(owner: UUID?) = owner?.toString() ?: ""

    /** Full dump of every owner's variables; globals are keyed by null. */
    fun loadAll(): Map<UUID?, Map<String, StoredValue>> =
        data.entries.associate { (owner, vars) ->
            val uuid = if (owner == "") null else UUID.fromString(owner)
            uuid to vars.toMap()
        }

    override fun loadGlobals(): Map<String, StoredValue> =
        data[""]?.toMap() ?: emptyMap()

    override fun loadPlayer(owner: UUID): Map<String, StoredValue> =
        data[key(owner)]?.toMap() ?: emptyMap()

    /**
     * Counts the owners per (global, name, type); for example, two players holding "x" as a number
     * give one row with entries 2.
     */
    override fun index(): List<IndexRow> =
        data.entries
            .flatMap { (owner, vars) ->
                vars.map { (n, v) -> Triple(owner == "", n, v.type) }
            }
            .groupingBy { it }
            .eachCount()
            .map { (k, n) -> IndexRow(k.first, k.second, k.third, n) }

    override fun save(owner: UUID?, name: String, value: StoredValue): Boolean {
        val vars = data.getOrPut(key(owner)) { ConcurrentHashMap() }
        // True only when the name was new for this owner, since replacing a value returns false.
        return vars.put(name, value) == null
    }

    /**
     * Clears name from the global map when global is true, otherwise from every player map.
     */
    override fun reset(global: Boolean, name: String) {
        data.forEach { (owner, vars) ->
            if ((owner == "") == global) vars.remove(name)
        }
    }

    private val names = ConcurrentHashMap<UUID, String>()

    override fun saveName(owner: UUID, name: String) {
        names[owner] = name
    }

    override fun topNumbers(name: String, limit: Int): List<ScoreRow> {
        val rows = data.entries
            .filter { it.key != "" }
            .mapNotNull { (owner, vars) ->
                val v = vars[name]?.takeIf { it.type == "number" } ?: return@mapNotNull null
                val id = UUID.fromString(owner)
                ScoreRow(id, names[id], v.json.toDoubleOrNull() ?: return@mapNotNull null)
            }
        // cut is the limit-th highest score, so scores 9, 7, 7, 5 with limit 2 keep 9, 7, 7 in map
        // order; when limit is under 1 or above the row count, cut is null and every row is kept
        // up to TOP_ROWS_MAX.
        val cut = rows.map { it.score }.sortedDescending().getOrNull(limit - 1)
        return if (cut != null) rows.filter { it.score >= cut }.take(TOP_ROWS_MAX) else rows.take(TOP_ROWS_MAX)
    }

    private val versions = ConcurrentHashMap<String, ScriptVersion>()

    override fun loadVersions(): Map<String, ScriptVersion> = versions.toMap()

    override fun saveVersion(id: String, v: ScriptVersion) {
        versions[id] = v
    }

    override fun close() {}
}
