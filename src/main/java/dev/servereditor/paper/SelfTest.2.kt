package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ErrorCode
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.StoredValue
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.Severity
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.format.TextDecoration
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SelfTest(
    private val plugin: ServerEditorPlugin,
    private val smokeDir: File,
    // Whether DRIED_GHAST exists here. Drives the smoke-registry checks.
    private val registryLoads: Boolean,
) : SelfTestHooks {

    private var detail: String = ""

    private val scriptsDir: File = File(plugin.dataFolder, "scripts")
    private val bazooka: File = File(scriptsDir, "cow-bazooka.json")

    companion object {
        private lateinit var OFFLINE: PlayerValue
    }

    private fun phase1Checks() {
        roundTwoRegions()

        // Copy every smoke script into the live scripts folder.
        val files = smokeDir.listFiles { f -> f.extension == "json" }.orEmpty()
        for (from in files) from.copyTo(File(scriptsDir, from.name), overwrite = true)
        // The bazooka sits beside the smoke folder.
        File(smokeDir.parentFile, "cow-bazooka.json").copyTo(bazooka, overwrite = true)

        // The full reload, timed as a whole. A figure, not a pass/fail.
        val t0 = System.nanoTime()
        val results = reload().associateBy { it.id }
        val totalMs = (System.nanoTime() - t0) / 1e6

        check("load: budget, cleanup, click-counter, commands, explosion, loop-if, players, tick, wait, launch, cow-bazooka load as v1") {
            detail = "full reload of ${results.size} scripts took ${ms(totalMs)}"
            all(*listOf(
                "smoke-budget", "smoke-cleanup", "smoke-click-counter", "smoke-commands",
                "smoke-explosion", "smoke-loop-if", "smoke-players", "smoke-tick",
                "smoke-wait", "smoke-launch", "cow-bazooka",
            ).map { id ->
                val r = results[id]
                if (r != null && r.ok && r.current?.version == 1) null else "$id: ${r?.issues ?: "missing"}"
            }.toTypedArray())
        }
        check("load: smoke-registry, which needs DRIED_GHAST (1.21.6+)") {
            val r = results["smoke-registry"] ?: return@check "missing"
            detail = if (r.ok) "loaded v${r.current?.version}"
                     else "refused: " + r.issues.joinToString(transform = { "${it.code} ${it.message}" })
            if (registryLoads) expect(r.ok, true) else expect(r.issues.map { it.code }, listOf(IssueCode.UNKNOWN_REGISTRY_ID))
        }
        check("explosion: smoke-explosion loads with a warning on its power 50 literal, and none on the other explosion") {
            val r = results["smoke-explosion"] ?: return@check "missing"
            detail = r.issues.joinToString { it.message }
            expect(
                r.issues.map { Triple(it.severity, it.code, it.blockId to it.input) },
                listOf(Triple(Severity.WARNING, IssueCode.EXPLOSION_POWER_CLAMPED, "e_power" to "power"))
            )
        }
        check("reload output: summary line") {
            val lines = Messages.reload(results.values.toList(), plugin.scripts.loaded.size, false, emptyList(), emptyList())
            val last = plain(lines.last())
            detail = last
            val scripts = (smokeDir.listFiles { f -> f.extension == "json" }.orEmpty().size + 1)
            expect(last, "Cube Code \u203a " + if (registryLoads) "$scripts scripts live" else "${scripts - 1} scripts live, 1 did not load")
        }
        // The wait warning follows its script's line, and no line is wider than the chat.
        check("reload output: LONG_WAIT warning under smoke-wait") {
            val lines = Messages.reload(results.values.toList(), plugin.scripts.loaded.size, false, emptyList(), emptyList()).map { plain(it) }
            val warned = lines.indexOfFirst { it.startsWith("✔ smoke-wait v1 loaded") }
            detail = lines.getOrNull(warned + 1).toString()
            all(
                if (lines.getOrNull(warned + 1)?.startsWith("  ⚠ l_wait: waits 600 s, over 5 minutes") == true) null else "no warning line: $lines",
                if (lines.all { it.length <= 57 }) null else "a line is longer than chat width",
            )
        }

        // Three clicks count up from 1.
        check("click counter: Clicks: 1, 2, 3") {
            val sent = mutableListOf<String>()
            (1..3).forEach { _ -> sent += fire("smoke-click-counter", "t_click").second }
            expect(sent, (1..3).map { clicks(it) })
        }

        // --- Loop and if/else. Round 1 takes the else branch, the other
        // four take the then branch. ---
        check("loop and if/else: else once, then four times") {
            val (run, sent) = fire("smoke-loop-if", "t_click")
            all(
                expect(run.status, RunStatus.DONE),
                expect(sent, listOf("● Loop test: 5 rounds") +
                    (1..5).map { "  │ Round $it: ${if (it == 1) "else" else "then"}" } +
                    "● Loop test done after 5 rounds"),
            )
        }

        // --- Budgets. Two runs that should stop at the engine's limits. ---
        check("limits: standing bone stops at LOOP_LIMIT") {
            val (run, sent) = fire("smoke-budget", "t_flat")
            detail = run.error.toString()
            all(expect(run.error?.code to run.error?.blockId, ErrorCode.LOOP_LIMIT to "f_loop"),
                expect(sent, listOf("● Budget: 1000000 rounds, expect LOOP_LIMIT")))
        }
        check("limits: sneaking bone stops at INSTRUCTION_LIMIT") {
            val (run, sent) = fire("smoke-budget", "t_nested")
            detail = run.error.toString()
            all(expect(run.error?.code, ErrorCode.INSTRUCTION_LIMIT),
                expect(sent, listOf("● Budget: nested loops, expect INSTRUCTION_LIMIT")))
        }

        // --- The registry script only runs where it loaded. ---
        if (registryLoads) {
            check("registry script runs") {
                expect(fire("smoke-registry", "t_click").second,
                    listOf("● Registry test: DRIED_GHAST is known here"))
            }
        }

        // --- Offline players. The io thread is held busy, so a run for an
        // offline player must pause while their saved values load. ---
        var waiting: Run? = null
        var errorsBefore = 0
        check("offline player: the run waits for their saved values to load") {
            errorsBefore = plugin.engine.errors.records().size
            val gate = CountDownLatch(1)
            plugin.io.execute { gate.await(10, TimeUnit.SECONDS) }
            try {
                val (run, sent) = fire("smoke-click-counter", "t_click", OFFLINE)
                waiting = run
                all(
                    expect(run.status to run.waitingFor, RunStatus.PAUSED to OFFLINE.uuid),
                    expect(sent, emptyList<String>()),
                )
            } finally {
                gate.countDown() // free the io thread even when the run above threw
            }
        }
        // Once the paused run is done, check what it left behind.
        whenReady(400, { waiting?.status == RunStatus.DONE }) {
            check("offline player: then the message is skipped and the saved variable written") {
                all(
                    expect(waiting?.status, RunStatus.DONE),
                    expect(drain(), emptyList<String>()),
                    expect(stored(OFFLINE.uuid, "clicks"), StoredValue("number", "1")),
                    expect(plugin.engine.errors.records().size, errorsBefore),
                )
            }

            phase1Edits()
        }
    }

    // ----- styled characters: colour and bold rendering ---------------------

    private fun styledChars(c: Component): List<Pair<Char, Style>> {
        // Collects every character of the text with the style it renders in.
        fun walk(out: MutableList<Pair<Char, Style>>, node: Component, parent: Style) {
            val style = parent.merge(node.style())
            if (node is TextComponent) node.content().forEach { out += it to style }
            node.children().forEach { walk(out, it, style) }
        }

        val out = mutableListOf<Pair<Char, Style>>()
        walk(out, c, Style.empty())
        return out
    }

    private fun styleOf(c: Component, needle: String): String {
        val chars = styledChars(c)
        val at = chars.joinToString("") { it.first.toString() }.indexOf(needle)
        if (at < 0) return "'$needle' not in '${plain(c)}'"
        val styles = chars.subList(at, at + needle.length)
            .map { it.second }
            .map {
                (it.color()?.asHexString()?.lowercase(Locale.ROOT) ?: "none") +
                    if (it.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE) " bold" else ""
            }
            .distinct()
        return styles.singleOrNull() ?: "'$needle' has mixed styles $styles"
    }
}
