package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ItemValue
import dev.servereditor.engine.ListValue
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.StoredValue
import dev.servereditor.engine.TextValue
import dev.servereditor.graph.ValueType
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit

/**
 * Drives a scripted phase plan against the loaded smoke scripts and records
 * one line per check (`PASS` / `FAIL`, the check's name, then its detail).
 */
@Suppress("TooManyFunctions", "LargeClass") // one cohesive test harness
class SelfTest private constructor(
    private val plugin: ServerEditorPlugin,
    override val phase: Int,
    private val out: File,
    private val smokeDir: File,
    private val registryLoads: Boolean,
    private val docsDir: File?,
    private val updateRegistries: Boolean,
) : SelfTestHooks {
    private val lines = mutableListOf<String>()

    // Extra context for the running check; reset at the start of each check.
    private var detail = ""

    // Messages captured for [TESTER].
    private val sent: MutableList<String> = plugin.platform.captured.getOrPut(TESTER.uuid) { mutableListOf() }

    // The three smoke scripts.
    private val scriptsDir = File(plugin.dataFolder, "scripts")
    private val counter = File(scriptsDir, "smoke-click-counter.json")
    private val waiter = File(scriptsDir, "smoke-wait.json")
    private val bazooka = File(scriptsDir, "cow-bazooka.json")

    // Queued steps: the delay in ticks and the body to run.
    private val steps = ArrayDeque<Pair<Long, () -> Unit>>()
    private var extensionsRan = false

    override fun after(ticks: Long, body: () -> Unit) {
        steps.add(ticks to body)
    }

    override fun whenReady(max: Int, ready: () -> Boolean, body: (Int) -> Unit) {
        var waited = 0

        // Re-checks every tick until ready or [max] ticks have passed; the body gets the ticks waited.
        fun poll() {
            if (ready() || waited >= max) {
                body(waited)
            } else {
                waited++
                after(1) { poll() }
            }
        }
        after(1) { poll() }
    }

    override fun detail(text: String) {
        detail = text
    }

    override fun check(name: String, body: () -> String?) {
        detail = ""
        val failure = try { body() } catch (t: Throwable) { "threw $t" }
        val text = failure?.let { if (detail.isEmpty()) it else "$it; $detail" } ?: detail
        lines += "${if (failure == null) "PASS" else "FAIL"}\t$name\t${text.replace(Regex("\\s+"), " ")}"
    }

    private fun expect(actual: Any?, expected: Any?): String? =
        if (actual == expected) null else "expected $expected, got $actual"

    private fun all(vararg problems: String?): String? =
        problems.filterNotNull().joinToString("; ").ifEmpty { null }

    private fun plain(c: Component): String = PlainTextComponentSerializer.plainText().serialize(c)

    private fun reload(): List<LoadResult> = plugin.reloadScripts(Bukkit.getConsoleSender()).first

    /** The wait-smoke load line out of a reload summary. */
    private fun reloadWait(cancel: Boolean = false): String =
        plugin.reloadScripts(Bukkit.getConsoleSender(), cancelRuns = cancel).second
            .map(::plain).first { it.contains(" smoke-wait v") }

    private val world get() = Bukkit.getWorlds().first()

    /** Sends recorded for [TESTER] since the last drain; clears the list. */
    private fun drain(): List<String> = sent.toList().also { sent.clear() }

    /** Waits up to ten seconds for a saved value. */
    private fun stored(owner: UUID, name: String): StoredValue? =
        plugin.saved.readStored(owner, name).get(10, TimeUnit.SECONDS)

    private fun interrupts(): Double? = stored(TESTER.uuid, "interrupts")?.json?.toDouble()

    private fun version(id: String): Int? = plugin.scripts.current(id)?.version

    /** Starts the single `player_interact` trigger of [script] for [who]; returns the run and the sends since the last drain. */
    private fun fire(script: String, trigger: String, who: PlayerValue = TESTER): Pair<Run, List<String>> {
        val sub = plugin.router.subscribers("player_interact")
            .singleOrNull { it.script.id == script && it.trigger.id == trigger }
            ?: error("no loaded trigger $script/$trigger")
        val item = sub.filters["item"] as? ItemValue ?: ItemValue("AIR", amount = 0)
        val run = plugin.engine.start(
            sub.script, sub.trigger,
            mapOf("player" to who, "item" to item), Bukkit.getWorlds().first().name,
        )
        return run to sent.toList().also { sent.clear() }
    }

    private fun clicks(n: Int, label: String = "Clicks") = "\u25cf $label: $n"

    /** Starts the single command named [name] as [who]. */
    private fun command(name: String, who: PlayerValue = TESTER): Run {
        val sub = plugin.router.subscribers("command")
            .singleOrNull { it.filters["name"] == TextValue(name) }
            ?: error("no loaded command /$name")
        return plugin.engine.start(
            sub.script, sub.trigger,
            mapOf("player" to who, "args" to ListValue(emptyList(), ValueType.TEXT)), world.name,
        )
    }

    // --- phase plan -----------------------------------------------------

    private fun phase1() {
        plugin.engine.playerJoined(TESTER.uuid)
        whenReady(400, { plugin.saved.isLoaded(TESTER.uuid) }) {
            check("players: the test identity's saved values loaded on join") {
                expect(plugin.saved.isLoaded(TESTER.uuid), true)
            }
            phase1Checks()
        }
    }

    companion object {
        private val extensions = CopyOnWriteArrayList<(SelfTestHooks) -> Unit>()
        private val TESTER = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-000000000001"), "selftest")
        private val OFFLINE = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-000000000002"), "selftest-offline")
        private val JOINER = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-000000000003"), "selftest-joiner")
    }
}
