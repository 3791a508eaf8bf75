package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.StoredValue
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.bukkit.Bukkit

/**
 * In-game self test of the engine: runs its checks in phases, some of them a number of ticks later
 * or once a condition holds.
 */
class SelfTest(private val plugin: ServerEditorPlugin) : SelfTestHooks {
    private var detail: String = ""

    private val scriptsDir = File(plugin.dataFolder, "scripts")

    private fun cleanups() {
        val file = File(scriptsDir, "smoke-cleanup.json")
        val queued = mutableListOf<Int>()
        val tickMs = mutableListOf<Double>()
        var reloadMs = 0.0
        var ranAtOnceTotal: Int? = null
        check("cleanup: reload cancel of 500 paused runs runs part of their If interrupted at once and queues the rest") {
            val limits = plugin.engine.limits
            // Room for the 500 paused runs started below.
            plugin.engine.limits = limits.copy(maxPausedRuns = 1000)
            try {
                repeat(500) { fire("smoke-cleanup", "t_wait") }
            } finally {
                plugin.engine.limits = limits
            }
            val live = plugin.engine.live().count { it.script.id == "smoke-cleanup" }
            file.writeText(file.readText().replace("many canceled runs", "many canceled runs (v2)"))
            val t = System.nanoTime()
            val line = plugin.reloadScripts(Bukkit.getConsoleSender(), true).second.map(::plain)
                .first { " smoke-cleanup v" in it }
            reloadMs = (System.nanoTime() - t) / 1e6
            val ranAtOnce = (global("cleanup_done") as NumberValue?)?.value?.toInt()
            ranAtOnceTotal = ranAtOnce
            // Records, each tick, how long it took and how many cleanups are still queued.
            plugin.tickObserver = { nanos: Long ->
                tickMs += nanos / 1e6
                queued += plugin.engine.queuedCleanups()
            }
            detail = "$line; reload cancel took ${ms(reloadMs)}; $ranAtOnce ran at once, " +
                "${plugin.engine.queuedCleanups()} queued"
            all(
                expect(live, 500),
                expect(global("cleanup_started"), NumberValue(500.0)),
                expect(line, "\u2714 smoke-cleanup v2 loaded \u00b7 500 runs on v1 canceled"),
                if (ranAtOnce in 1 until 500) null else "ran at once: $ranAtOnce",
                expect(ranAtOnce?.plus(plugin.engine.queuedCleanups()), 500),
            )
        }
        after(10L) {
            plugin.tickObserver = null
            check("cleanup: the rest spread across the next ticks within the per-tick budget, each If interrupted ran once") {
                val ticks = queued.indexOfFirst { it == 0 } + 1
                val ranFirst = ranAtOnceTotal ?: 0
                // How many cleanups each tick ran: the drop in the queue from one tick to the next.
                val perTick = (listOf(500 - ranFirst) + queued).zipWithNext { a, b -> a - b }.take(ticks)
                val budget = maxOf(ranFirst, perTick.firstOrNull() ?: 0)
                detail = "queue per tick: ${queued.take(ticks)}; ran per tick: $perTick (at most $budget); " +
                    "drained in $ticks more ticks; slowest tick ${ms(tickMs.maxOrNull() ?: 0.0)} on this machine, for information"
                all(
                    expect(global("cleanup_done"), NumberValue(500.0)),
                    expect(plugin.engine.queuedCleanups(), 0),
                    if (ticks >= 2) null else "drained in $ticks ticks: not spread",
                    if (ticks in 1 until 11) null else "not drained within 10 ticks: ${queued.take(10)}",
                    if (budget in 1 until 500 && perTick.all { it <= budget }) null
                    else "a tick ran more than $budget: $perTick",
                    expect(plugin.engine.live().count { it.script.id == "smoke-cleanup" }, 0),
                )
            }
            players()
        }
    }

    private fun players() {
        val said = plugin.platform.captured.getOrPut(JOINER.uuid) { mutableListOf() }
        var waiting: Run? = null
        var loads = 0
        check("players: a write while the join's load is in flight, and a read that waits for the load") {
            // Holds the io thread so the join's load stays in flight until the checks below are done.
            val gate = CountDownLatch(1)
            plugin.io.execute { gate.await(10L, TimeUnit.SECONDS) }
            try {
                loads = plugin.saved.loadsStarted
                plugin.engine.playerJoined(JOINER.uuid)
                val inFlight = plugin.saved.isLoading(JOINER.uuid)
                val set = fire("smoke-players", "t_set", JOINER).first
                val add = fire("smoke-players", "t_add", JOINER).first
                waiting = add
                all(
                    expect(inFlight, true),
                    expect(set.status, RunStatus.DONE),
                    expect(add.status to add.waitingFor, RunStatus.PAUSED to JOINER.uuid),
                    expect(plugin.saved.loadsStarted - loads, 1),
                )
            } finally {
                gate.countDown()
            }
        }
        whenReady(400, { waiting?.status != RunStatus.PAUSED }) { waited ->
            check("players: the waiting read resumes once the load is done") {
                detail = "resumed after $waited ticks; ${joinerSaid(said)}"
                all(
                    expect(waiting?.status, RunStatus.DONE),
                    expect(plugin.saved.loadsStarted - loads, 1),
                )
            }
            loads = plugin.saved.loadsStarted
        }
        after(10L) {
            check("players: a quick quit and rejoin does not reload") {
                plugin.engine.playerJoined(JOINER.uuid)
                all(
                    expect(plugin.saved.isLoaded(JOINER.uuid), true),
                    expect(plugin.saved.loadsStarted, loads),
                )
            }
            plugin.saved.unloadGraceTicks = 20L
            plugin.playerQuit(JOINER.uuid)
        }
        after(30L) {
            check("players: after quit and the grace period (1 s here) the values leave memory") {
                expect(plugin.saved.isLoaded(JOINER.uuid), false)
            }
            check("players: a write to the offline player goes to storage without loading them") {
                val run = fire("smoke-players", "t_bonus", JOINER).first
                all(
                    expect(run.status, RunStatus.DONE),
                    expect(plugin.saved.isLoaded(JOINER.uuid) || plugin.saved.isLoading(JOINER.uuid), false),
                    expect(plugin.saved.loadsStarted, loads),
                    expect(stored(JOINER.uuid, "bonus"), StoredValue("number", "5")),
                )
            }
            plugin.engine.playerJoined(JOINER.uuid)
        }
        whenReady(400, { plugin.saved.isLoaded(JOINER.uuid) }) {
            check("players: after the rejoin every value is there") {
                fire("smoke-players", "t_show", JOINER)
                expect(joinerSaid(said), listOf("\u25cf Coins: 11, bonus: 5"))
            }
            plugin.saved.unloadGraceTicks = 600L
            plugin.playerQuit(JOINER.uuid)
            commands()
        }
    }

    private fun commands() {
        check("command: ops only refuses a non-op test identity with a short message") {
            val (runs, replies, taken) = type("smoke-op", who(false))
            detail = replies.joinToString()
            all(
                expect(runs, emptyList<Run>()),
                expect(replies, listOf("\u2718 You don't have permission to use /smoke-op")),
                expect(taken, true),
                expect(drain(), emptyList<String>()),
            )
        }
        check("command: an operator may run it") {
            val (runs, replies) = type("smoke-op", who(true))
            all(
                expect(runs.map { it.status }, listOf(RunStatus.DONE)),
                expect(replies, emptyList<String>()),
                expect(drain(), listOf("\u25cf Ops only: ran")),
            )
        }
        check("command: a permission node lets in only who has it") {
            val without = type("smoke-perm", who(false))
            val p = who(false).apply { addAttachment(plugin, "servereditor.smoke.perm", true) }
            val with = type("smoke-perm", p)
            all(
                expect(
                    without.first to without.second,
                    emptyList<Run>() to listOf("\u2718 You don't have permission to use /smoke-perm"),
                ),
                expect(with.first.map { it.status } to with.second, listOf(RunStatus.DONE) to emptyList<String>()),
                expect(drain(), listOf("\u25cf Permission: ran")),
            )
        }
        check("command: a command with neither set still runs for everyone") {
            val (runs, replies) = type("bazooka", who(false))
            plugin.platform.capturedItems[TESTER.uuid]?.clear()
            all(
                expect(runs.map { it.status }, listOf(RunStatus.DONE)),
                expect(replies, emptyList<String>()),
            )
        }
        plugin.platform.consoleErrors = null
    }

    private fun phase2() {
        check("restart: no player values are loaded at startup") {
            all(
                expect(plugin.saved.playersInMemory, 0),
                expect(plugin.saved.isLoaded(TESTER.uuid), false),
            )
        }
        plugin.engine.playerJoined(TESTER.uuid)
        whenReady(400, { plugin.saved.isLoaded(TESTER.uuid) }) {
            phase2Checks()
        }
    }

    companion object {
        private val TESTER = PlayerValue(UUID.fromString("00000000-0000-0000-0000-000000005e57"), "selftest")
        private val JOINER = PlayerValue(UUID.fromString("00000000-0000-0000-0000-000000005e58"), "selftest_join")
    }
}
