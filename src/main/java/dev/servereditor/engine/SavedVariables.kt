/*
 * Keeps global and per-player saved variable values in memory and writes every change through a
 * VariableStore on the io executor. loadAll must complete before get, set or reset are used,
 * because those calls throw until it sets the loaded flag. Player values load lazily, on a first
 * get or on join, and the result is queued in done. merge applies that result on the calling
 * thread and replays the changes made during the load from an overlay. sweep advances the tick
 * clock and removes offline players whose grace time has passed, unless a load or a write for them
 * is still pending.
 */
package dev.servereditor.engine

import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.VarScope
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json

class SavedVariables(
    private val store: VariableStore,
    private val io: Executor,
    private val log: (String) -> Unit,
    var unloadGraceTicks: Long = 600
) {
    private val globals = HashMap<String, Cell>()
    private val players = HashMap<UUID, PlayerData>()
    /**
     * Keys come from indexKey, for example "g:score" or "p:score", and map to the stored type and
     * entry count; it is concurrent because io tasks from set raise the counts.
     */
    private val index = ConcurrentHashMap<String, StoredVar>()
    private val versions = ConcurrentHashMap<String, ScriptVersion>()

    /**
     * Filled by load tasks on the io executor and drained only by merge.
     */
    private val done = ConcurrentLinkedQueue<Done>()
    /**
     * Collects one (player, failure) pair per applied load until completions hands them out and
     * clears the list.
     */
    private val arrived = ArrayList<Pair<UUID, Throwable?>>()
    /**
     * Counts each player's set writes still pending on io; sweep keeps a player in memory while
     * this is above zero.
     */
    private val writing = ConcurrentHashMap<UUID, AtomicInteger>()
    /**
     * Tick passed to the last sweep; every unload deadline is computed from it.
     */
    private var now = 0L
    @Volatile private var loaded = false

    var loadsStarted = 0
        private set

    /**
     * Rows whose type fails to parse are skipped. Rows sharing a key keep the first type and add
     * their counts, so rows with 3 and 4 entries give 7.
     */
    fun loadAll(): CompletableFuture<Void> = CompletableFuture.runAsync({
        val g = decode(null, store.loadGlobals())
        val rows = store.index()
        val v = store.loadVersions()
        synchronized(this) {
            globals.putAll(g)
            for (r in rows) {
                val ref = try {
                    TypeRef.parse(r.type)
                } catch (e: Exception) {
                    log("Skipping unreadable saved variable type '${r.type}' of '${r.name}': ${e.message}")
                    continue
                }
                val key = indexKey(r.global, r.name)
                index.merge(key, StoredVar(ref, r.entries)) { old, new ->
                    StoredVar(old.type, old.entries + new.entries)
                }
            }
            versions.putAll(v)
        }
        // Set only after the maps are filled, so checkLoaded passes only once everything is in
        // place.
        loaded = true
    }, io)

    fun scriptVersion(id: String): ScriptVersion? = versions[id]

    fun saveScriptVersion(id: String, v: ScriptVersion) {
        // The cache changes at once, while the store write runs later and a failure there is only
        // logged.
        versions[id] = v
        submit {
            try {
                store.saveVersion(id, v)
            } catch (e: Exception) {
                log("Could not save the version number of script '$id': $e")
            }
        }
    }

    fun stored(scope: VarScope, name: String): StoredVar? =
        index[indexKey(scope == VarScope.GLOBAL, name)]

    fun storedNames(scope: VarScope): List<String> {
        // An empty name yields the bare prefix, such as "p:", which is then stripped from each
        // matching key.
        val prefix = indexKey(scope == VarScope.GLOBAL, "")
        return index.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    }

    fun reset(scope: VarScope, name: String): StoredVar? {
        checkLoaded()
        val global = scope == VarScope.GLOBAL
        val removed = index.remove(indexKey(global, name))
        if (global) {
            globals.remove(name)
        } else {
            for (pd in players.values) {
                pd.cells?.remove(name)
                // During a load, the null overlay entry makes merge drop this name from the
                // freshly loaded map, which would otherwise bring the value back.
                if (pd.loadingNow) pd.overlay[name] = null
            }
        }
        submit {
            try {
                store.reset(global, name)
            } catch (e: Exception) {
                log("Could not reset saved variable '$name': $e")
            }
        }
        return removed
    }

    fun get(owner: UUID?, name: String, type: TypeRef): RtValue? {
        checkLoaded()
        checkType(owner == null, name, type)
        if (owner == null) return globals[name]?.value
        val pd = players.getOrPut(owner) { PlayerData() }
        if (pd.cells == null && !pd.loadingNow) startLoad(owner, pd)
        merge()
        val cells = pd.cells ?: throw PlayerDataNotLoaded(owner)
        // Each read of an offline player pushes the unload deadline forward; coerceAtLeast(1)
        // keeps it at least one tick ahead, so a grace of 0 gives now + 1.
        if (!pd.online) pd.unloadAt = now + unloadGraceTicks.coerceAtLeast(1)
        return cells[name]?.value
    }

    fun set(owner: UUID?, name: String, type: TypeRef, value: RtValue) {
        checkLoaded()
        checkType(owner == null, name, type)
        val cell = Cell(type, value)
        val json = Values.toJson(value).toString()
        // Registering the name with 0 entries makes checkType enforce this type from now on; the
        // count grows only when store.save returns true.
        index.putIfAbsent(indexKey(owner == null, name), StoredVar(type, 0))
        if (owner == null) {
            globals[name] = cell
        } else {
            // For a player not in memory, only the store write happens.
            players[owner]?.let { pd ->
                pd.cells?.put(name, cell)
                if (pd.loadingNow) pd.overlay[name] = cell
            }
            // Raised before submitting and lowered in the finally block, so sweep sees the write
            // as pending until it ends.
            writing.computeIfAbsent(owner) { AtomicInteger() }.incrementAndGet()
        }
        submit {
            try {
                if (store.save(owner, name, StoredValue(type.toString(), json)))
                    index.computeIfPresent(indexKey(owner == null, name)) { _, s ->
                        StoredVar(s.type, s.entries + 1)
                    }
            } catch (e: Exception) {
                log("Could not save variable '$name' of ${owner ?: "global"}: $e")
            } finally {
                if (owner != null) writing[owner]?.decrementAndGet()
            }
        }
    }

    fun playerJoined(player: UUID) {
        val pd = players.getOrPut(player) { PlayerData() }
        pd.online = true
        pd.unloadAt = null
        if (pd.cells == null && !pd.loadingNow) startLoad(player, pd)
    }

    fun playerQuit(player: UUID) {
        val pd = players[player] ?: return
        pd.online = false
        pd.unloadAt = now + unloadGraceTicks.coerceAtLeast(1)
    }

    fun readStored(owner: UUID?, name: String): CompletableFuture<StoredValue?> =
        CompletableFuture.supplyAsync(
            { (if (owner == null) store.loadGlobals() else store.loadPlayer(owner))[name] },
            io
        )

    fun top(name: String, limit: Int): CompletableFuture<List<ScoreRow>> =
        CompletableFuture.supplyAsync({
            Leaderboard.rank(store.topNumbers(name, limit), limit)
        }, io)

    fun rememberName(owner: UUID, name: String) = submit {
        try {
            store.saveName(owner, name)
        } catch (e: Exception) {
            log("Could not save the name of $owner: $e")
        }
    }

    fun isLoaded(player: UUID): Boolean = players[player]?.cells != null
    fun isLoading(player: UUID): Boolean = players[player]?.loadingNow ?: false
    val playersInMemory: Int get() = players.size

    fun completions(): List<Pair<UUID, Throwable?>> {
        merge()
        // Copies the list and then clears it, so each completion is reported once.
        return arrived.toList().also { arrived.clear() }
    }

    fun sweep(now: Long, busy: (UUID) -> Boolean = { false }) {
        this.now = now
        players.entries.removeIf { (uuid, pd) ->
            val at = pd.unloadAt
            // A player is dropped only when offline, past a set deadline, not loading, with no
            // pending writes, and not busy according to the caller.
            !pd.online && at != null && at <= now && !pd.loadingNow &&
                (writing[uuid]?.get() ?: 0) == 0 &&
                !busy(uuid)
        }
        // A counter is removed only when it is zero and its player is gone; otherwise a later
        // decrement would find no entry.
        writing.entries.removeIf { (uuid, n) -> n.get() == 0 && !players.containsKey(uuid) }
    }

    private fun startLoad(player: UUID, pd: PlayerData) {
        // The overlay is cleared so that it records only the changes made during this load.
        pd.loadingNow = true
        pd.overlay.clear()
        loadsStarted++
        submit {
            // A failure becomes a Done with null cells, so merge handles both outcomes.
            val result = try {
                Done(player, pd, decode(player, store.loadPlayer(player)), null)
            } catch (e: Exception) {
                Done(player, pd, null, e)
            }
            done.add(result)
        }
    }

    private fun merge() {
        while (true) {
            val d = done.poll() ?: return
            val pd = d.data
            // Skipped when the entry has been replaced by a new PlayerData or is no longer
            // loading.
            if (players[d.player] !== pd || !pd.loadingNow) continue
            pd.loadingNow = false
            val cells = d.cells
            if (cells == null) {
                log("Could not load the saved values of player ${d.player}: ${d.failure}")
                pd.overlay.clear()
                // An online player keeps a PlayerData with null cells and loadingNow false, so the
                // next get or join starts a new load.
                if (!pd.online) players.remove(d.player)
            } else {
                // Apply changes made while the load was running; null marks a removed value
                for ((name, cell) in pd.overlay) {
                    // Overlay entries win over the loaded values, in the same way later writes
                    // would.
                    if (cell == null) cells.remove(name) else cells[name] = cell
                }
                pd.overlay.clear()
                pd.cells = cells
                if (!pd.online) pd.unloadAt = now + unloadGraceTicks.coerceAtLeast(1)
            }
            arrived.add(d.player to d.failure)
        }
    }

    /**
     * Entries with an unparsable type or value are logged and left out, so the map holds only the
     * readable ones.
     */
    private fun decode(owner: UUID?, values: Map<String, StoredValue>): HashMap<String, Cell> {
        val cells = HashMap<String, Cell>()
        for ((name, v) in values) {
            try {
                val type = TypeRef.parse(v.type)
                cells[name] = Cell(type, Values.fromJson(Json.parseToJsonElement(v.json), type, null))
            } catch (e: Exception) {
                log("Skipping unreadable saved variable '$name' of ${owner ?: "global"}: ${e.message}")
            }
        }
        return cells
    }

    private fun submit(task: () -> Unit) {
        try {
            io.execute { task() }
        } catch (e: RejectedExecutionException) {
            // When io rejects the task, it runs on the caller's thread instead.
            task()
        }
    }

    private fun checkType(global: Boolean, name: String, type: TypeRef) {
        // Names with no stored entry accept any type.
        val s = index[indexKey(global, name)] ?: return
        if (s.type != type) throw ValueException(
            "saved variable '$name' is stored as ${s.type} (${s.entries} entries) but is used as $type; " +
                "/servereditor resetvar ${if (global) "global" else "player"} $name deletes the stored values"
        )
    }

    private fun checkLoaded() {
        if (!loaded) throw ValueException("saved variables are still loading")
    }

    private fun indexKey(global: Boolean, name: String) = (if (global) "g:" else "p:") + name

    private class Cell(val type: TypeRef, val value: RtValue)
    private class PlayerData {
        var cells: HashMap<String, Cell>? = null
        var loadingNow = false
        /**
         * Holds a null value for a removed name and a Cell for a set one.
         */
        val overlay = HashMap<String, Cell?>()
        var online = false
        var unloadAt: Long? = null
    }
    private class Done(
        val player: UUID,
        val data: PlayerData,
        val cells: HashMap<String, Cell>?,
        val failure: Throwable?
    )
}
