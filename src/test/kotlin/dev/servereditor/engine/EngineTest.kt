/*
 * Runs scripts through the engine with their validation done against six inline block definitions,
 * while execution uses CORE_BLOCKS. Server bundles a console that records lines, saved variables
 * in a SQLite file, an Engine with given limits, and a ScriptRegistry. load validates the text and
 * hands a changed script to the engine; join fires its first trigger for one player. Time passes
 * only through explicit engine.tick calls. The last tests exercise Leaderboards, ErrorLog,
 * RegionBook and internal money on their own.
 */
package dev.servereditor.engine

import dev.servereditor.graph.BlockRegistry
import dev.servereditor.graph.GraphJson
import dev.servereditor.graph.ServerVersion
import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.VarScope
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class EngineTest {
    /**
     * wait is marked as pausing, and give_items names the material registry, so the ids in its
     * list literal go through the registry check.
     */
    private val defs = BlockRegistry(
        listOf(
            """{"type": "player_join", "kind": "trigger", "displayName": "When a player joins",
                "provides": [{"name": "player", "type": "player"}]}""",
            """{"type": "log_console", "kind": "statement", "displayName": "Write to the console",
                "inputs": [{"key": "message", "name": "Message", "type": "text"}]}""",
            """{"type": "wait", "kind": "statement", "displayName": "Wait", "pauses": true,
                "inputs": [{"key": "seconds", "name": "Seconds", "type": "number"}]}""",
            """{"type": "repeat", "kind": "statement", "displayName": "Repeat",
                "inputs": [{"key": "times", "name": "Times", "type": "number"}],
                "slots": [{"key": "body", "name": "Do"}]}""",
            """{"type": "give_items", "kind": "statement", "displayName": "Give items",
                "inputs": [{"key": "items", "name": "Items", "type": "list<text>", "registry": "material"}]}""",
            """{"type": "change_variable", "kind": "statement", "displayName": "Change a variable",
                "inputs": [{"key": "variable", "name": "Variable", "type": "variable", "variableType": "number"},
                           {"key": "amount", "name": "By", "type": "number"}]}""",
        ).map(GraphJson::parseBlockDef),
    )

    /** A platform that keeps what scripts write to the console. */
    private class Console : Platform {
        val lines = mutableListOf<String>()
        override fun sendMessage(player: PlayerValue, miniMessage: String) = true
        override fun sendActionBar(player: PlayerValue, miniMessage: String) = true
        override fun consoleError(record: ErrorRecord, repeats: Int) {}
        // Keeps the text after the first "] ", so assertions compare bare messages; a line without
        // that marker is kept whole.
        override fun log(message: String) { lines += message.substringAfter("] ") }
        override fun debug(message: String) {}
    }

    /**
     * The executor runs storage tasks on the calling thread, so loadAll().join() returns with
     * every saved value in place before any script runs.
     */
    private inner class Server(db: File, limits: Limits = Limits(), registryCheck: RegistryCheck = RegistryCheck { _, _ -> true }) {
        val console = Console()
        val saved = SavedVariables(SqliteStore(db), Executor { it.run() }, {}).also { it.loadAll().join() }
        val engine = Engine(CORE_BLOCKS, saved, console, limits)
        val registry = ScriptRegistry(
            defs, ServerVersion.parse("1.21.4"), saved,
            registryCheck = registryCheck,
        )

        // engine.applied is called only for a changed load, so loading the same text again leaves
        // the engine and the version as they were.
        fun load(text: String): LoadedScript {
            val r = registry.load("test", text)
            assertTrue(r.ok, "${r.issues}")
            if (r.changed) engine.applied(r.current!!)
            return r.current!!
        }

        // May return null; the callers here use !! only where a finished run with an error is
        // expected.
        fun join(s: LoadedScript): Run? =
            engine.trigger(s, s.script.triggers[0], mapOf("player" to PlayerValue(UUID(0, 1), "alice")), "world")
    }

    private val player = PlayerValue(UUID(0, 1), "alice")

    private fun script(blocks: String, extra: String = "") = """{"format": 1, "id": "test", "version": 1, $extra
        "triggers": [{"id": "t", "type": "player_join", "entry": "a"}], "blocks": [$blocks]}"""

    /**
     * "next" is added only when given, so a block without it ends its chain.
     */
    private fun log(id: String, text: String, next: String? = null) =
        """{"id": "$id", "type": "log_console", "inputs": {"message": {"literal": "$text"}}${next?.let { ", \"next\": \"$it\"" } ?: ""}}"""

    /**
     * The repeat is the entry block "a", and its body "l" logs "loop" once per iteration.
     */
    private fun repeat(times: Int) = """{"id": "a", "type": "repeat", "inputs": {"times": {"literal": $times}}, "slots": {"body": "l"}}, ${log("l", "loop")}"""

    /**
     * Each call makes a new temporary folder, so servers share a database only when handed the
     * same file.
     */
    private fun db() = File(Files.createTempDirectory("engine").toFile(), "variables.db")

    @Test
    fun `a trigger runs its blocks in order and a run stops at its limits`() {
        val server = Server(db())
        server.join(server.load(script(log("a", "one", "b") + ", " + log("b", "two"))))
        assertEquals(listOf("one", "two"), server.console.lines)

        // 50 iterations under an instruction cap of 20 hit INSTRUCTION_LIMIT well before the loop
        // cap of 1000.
        val tight = Server(db(), Limits(instructionsPerRun = 20, loopIterations = 1000))
        assertEquals(ErrorCode.INSTRUCTION_LIMIT, tight.join(tight.load(script(repeat(50))))!!.error?.code)
        val loops = Server(db(), Limits(loopIterations = 5))
        // With a loop cap of 5, a repeat of 10 logs five lines and then stops with LOOP_LIMIT,
        // which is also recorded once in engine.errors.
        assertEquals(ErrorCode.LOOP_LIMIT, loops.join(loops.load(script(repeat(10))))!!.error?.code)
        assertEquals(5, loops.console.lines.size)
        assertEquals(listOf(ErrorCode.LOOP_LIMIT), loops.engine.errors.records().map { it.code })
    }

    @Test
    fun `wait pauses until its tick, and a reload that cancels the waiting run runs its if-interrupted part`() {
        val server = Server(db())
        val blocks = log("a", "before", "w") + """, {"id": "w", "type": "wait", "inputs": {"seconds": {"literal": 1}}, "next": "z"}, """ +
            log("z", "after") + ", " + log("i", "interrupted")
        val v1 = server.load(script(blocks, """"ifInterrupted": "i","""))
        server.join(v1)
        // One second of wait is 20 ticks: after 19 only "before" is logged, and the 20th tick logs
        // "after".
        repeat(19) { server.engine.tick() }
        assertEquals(listOf("before"), server.console.lines)
        server.engine.tick()
        assertEquals(listOf("before", "after"), server.console.lines)

        // This run pauses at the wait, and is the single live run.
        server.join(v1)
        assertEquals(1, server.engine.live().size)
        // A changed load bumps the version to 2 but leaves the paused run alone; the console is
        // unchanged.
        val v2 = server.load(script(blocks.replace("after", "later"), """"ifInterrupted": "i","""))
        assertEquals(2, v2.version)
        assertEquals(listOf("before", "after", "before"), server.console.lines)
        // Runs whose version is older than the registry's current version are cancelled; the one
        // cancelled run then runs its ifInterrupted block "i".
        assertEquals(1, server.engine.cancelOlder { server.registry.current(it)?.version }.size)
        assertEquals(listOf("before", "after", "before", "interrupted"), server.console.lines)
        assertTrue(server.engine.live().isEmpty())
    }

    @Test
    fun `saved variables survive a restart over the same file`() {
        val file = db()
        val text = script(
            """{"id": "a", "type": "change_variable", "inputs": {"variable": {"variable": {"name": "hits"}}, "amount": {"literal": 1}}}""",
            """"variables": [{"name": "hits", "scope": "global", "type": "number", "default": 0}],""",
        )
        // Two joins on the first server and one more after a restart over the same file add up to
        // 3.0.
        val first = Server(file)
        first.join(first.load(text))
        first.join(first.load(text))
        val again = Server(file)
        again.join(again.load(text))
        assertEquals(NumberValue(3.0), again.saved.get(null, "hits", TypeRef.parse("number")))
        // The same text, loaded again, keeps version 1.
        assertEquals(1, again.load(text).version)

        // This executor drops every task, so loading never finishes and reset throws while the
        // values are still loading.
        val loading = SavedVariables(SqliteStore(file), Executor { }, {})
        loading.loadAll()
        assertFailsWith<ValueException> { loading.reset(VarScope.GLOBAL, "hits") }
    }

    @Test
    fun `ids in a list literal are checked against the registry of its input`() {
        val server = Server(db(), registryCheck = { _, id -> id == "STONE" })
        val r = server.registry.load("test", script("""{"id": "a", "type": "give_items", "inputs": {"items": {"literal": ["STONE", "NOPE"]}}}"""))
        assertEquals(listOf("'NOPE' is not a known material on this server"), r.issues.map { it.message })
    }

    @Test
    fun `a leaderboard re-registered with another spec applies no answer of the poll before it`() {
        // Storage tasks queue up here and run only when the test runs them.
        val queued = ArrayList<Runnable>()
        val saved = SavedVariables(SqliteStore(db()), Executor { queued += it }, {})
        // The first queued task is loadAll's; it is run by hand so that join returns.
        saved.loadAll().also { queued.removeFirst().run() }.join()
        val painted = mutableListOf<String>()
        val host = object : HologramHost {
            override fun place(spec: HologramSpec, text: String) = true
            override fun update(spec: HologramSpec, text: String) { painted += spec.variable }
            override fun remove(key: String) {}
            override fun nameOf(owner: UUID): String? = null
        }
        val boards = Leaderboards(saved) { host }
        val spec = HologramSpec("s", "h", "kills", "world", 0.0, 0.0, 0.0, "Top", 10, 200, "{player} {value}")
        // Each tick(0) follows a register, so two polls are left waiting in queued, one for
        // "kills" and one for "deaths".
        boards.register(spec, 0)
        boards.tick(0)
        boards.register(spec.copy(variable = "deaths"), 0)
        boards.tick(0)
        // Both polls' answers arrive here, but the tick that follows paints only "deaths": the
        // answer made for the earlier spec is dropped.
        queued.forEach { it.run() }
        boards.tick(1)
        assertEquals(listOf("deaths"), painted)
    }

    @Test
    fun `identical errors merge into one record and one console line`() {
        var now = 0L
        val lines = mutableListOf<Pair<Long, Int>>()
        // The clock is the lambda over now, and each console line is recorded as the record's id
        // and its repeat count.
        val log = ErrorLog(3, 10_000, 30, { r, n -> lines += r.id to n }, { now })
        val e = RuntimeError(ErrorCode.LOOP_LIMIT, "s", 1, "b", null, "too many")
        repeat(5) { log.add(e) }
        assertEquals(listOf(5), log.records().map { it.count })
        // Only the first add prints (id 1, 0 repeats); the next four merge into its count of 5
        // silently, and flush then prints those 4 repeats.
        assertEquals(listOf(1L to 0), lines)
        log.flush()
        assertEquals(listOf(1L to 0, 1L to 4), lines)
        // Past 10_000 ms the same error opens record 2 instead of merging; the other message and
        // the other block open 3 and 4, and record 1 drops out.
        now += 10_001
        log.add(e)
        log.add(e.copy(message = "other"))
        log.add(e.copy(blockId = "c"))
        assertEquals(listOf(2L, 3L, 4L), log.records().map { it.id })
        // latest lists the newest record first.
        assertEquals(listOf(4L, 3L, 2L), log.latest().map { it.id })
    }

    @Test
    fun `a region book written and loaded again is equal`() {
        var written = ""
        var changes = 0
        // Every write hands the book's text to this lambda, so written holds what a reload reads.
        val book = RegionBook { written = it }
        book.onChange = { changes++ }
        // Corners are given in either order; here x runs 10 down to -5.
        book.save(Region.of("spawn", "world", 10, 60, 10, -5, 70, 0))
        book.save(Region.of("arena", "world", 0, 0, 0, 3, 3, 3))
        // Deleting a missing name returns null and fires no change, so the count stays at 2.
        assertNull(book.delete("nowhere"))
        assertEquals(2, changes)
        val copy = RegionBook().apply { load(written) }
        assertEquals(book.all(), copy.all())
        // The point (0.5, 1.0, 0.5) lies in arena's 0..3 box; spawn covers x 0.5 but its y runs
        // 60..70, so 1.0 is outside it.
        assertEquals(listOf("arena"), copy.at("world", 0.5, 1.0, 0.5).map { it.name })
        assertTrue(copy.exists("spawn"))
        // Malformed JSON makes load throw.
        assertFalse(RegionBook().runCatching { load("{not json") }.isSuccess)
    }

    @Test
    fun `internal money refuses a take it cannot cover`() {
        val server = Server(db())
        // The player's saved data must be in place before money is read or changed.
        server.saved.playerJoined(player.uuid)
        server.saved.completions()
        val money = server.engine.money.internal
        assertEquals(null, money.set(player, 5.0))
        // A withdrawal of 7.5 against a balance of 5.0 is refused, and the balance stays at 5.0.
        assertFalse(money.withdraw(player, 7.5))
        assertEquals(5.0, money.balance(player))
        assertTrue(money.withdraw(player, 5.0))
        assertEquals(0.0, money.balance(player))
        // A deposit of 2e12 gets a non-null result, whereas set returned null above.
        assertTrue(money.deposit(player, 2e12) != null)
    }
}
