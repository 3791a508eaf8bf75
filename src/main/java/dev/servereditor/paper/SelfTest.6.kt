package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ErrorCode
import dev.servereditor.engine.ErrorRecord
import dev.servereditor.engine.ItemValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import java.io.File
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.command.PluginCommand

class SelfTest(private val plugin: ServerEditorPlugin) : SelfTestHooks {
    private val lines = mutableListOf<String>()
    private var detail = ""        // diagnostics from the current check
    private val scriptsDir = File(plugin.dataFolder, "scripts")

    // --- plumbing ---

    private val command: PluginCommand get() = plugin.getCommand("servereditor")!!

    private fun dispatch(script: String, trigger: String, who: PlayerValue = TESTER): List<Run> {
        val sub = plugin.router.subscribers("player_interact")
            .single { it.script.id == script && it.trigger.id == trigger }
        val held = sub.filters["item"] as? ItemValue ?: ItemValue("AIR", amount = 0)
        return plugin.dispatch(
            "player_interact",
            Fired(mapOf("player" to who, "item" to held), world.name) { it === sub.filters },
        )
    }

    private fun records(): List<ErrorRecord> = plugin.engine.errors.records()

    private fun sandbox() {
        val console = mutableListOf<String>()
        plugin.platform.setConsoleErrors(console)
        autoDisable(console)
        spawnCaps()
        after(1) { tickYield() }
    }

    private fun autoDisable(console: MutableList<String>) {
        val budgetFile = File(scriptsDir, "smoke-budget.json")

        check("auto-disable: smoke-budget is disabled on its 5th LOOP_LIMIT within 60 s") {
            plugin.engine.enable("smoke-budget")
            val at = (1..6).firstOrNull {
                dispatch("smoke-budget", "t_flat")
                plugin.engine.isDisabled("smoke-budget")
            }
            drain()
            detail = "disabled after $at hits"
            val latest = records().last()
            all(
                expect(at, 5),
                expect(latest.code to latest.scriptId, ErrorCode.SCRIPT_DISABLED to "smoke-budget"),
            )
        }

        check("auto-disable: a disabled script fires no triggers; reload, runs and errors show it") {
            val runs = dispatch("smoke-budget", "t_flat")
            val reloaded = plugin.reloadScripts(Bukkit.getConsoleSender()).second.map { plain(it) }
            val line = reloaded.first { " smoke-budget v" in it }
            val list = plugin.engine.live()
            val runsView = Messages.runs(
                list, plugin.engine.now, ::version,
                plugin.engine.disabled().associateBy { it.scriptId },
                plugin.engine.queuedCleanups(),
            ).map { plain(it) }
            val errorsView = plugin.errorLines(all = false).map { plain(it) }
            detail = "$line | ${reloaded.takeLast(2)} | ${runsView.filter { "budget" in it }} | " +
                errorsView.filter { "⏸" in it || "enable" in it }
            all(
                expect(runs, emptyList<Run>()),
                expect(drain(), emptyList<String>()),
                expect(line, "• smoke-budget v1 unchanged · turned off"),
                if (reloaded[reloaded.size - 2].endsWith(", 1 turned off")) null
                else "summary: ${reloaded[reloaded.size - 2]}",
                expect(reloaded.last(), "  Run /servereditor enable smoke-budget to turn it back on."),
                if ("⏸ smoke-budget v1 · turned off" in runsView &&
                    "  Run /servereditor enable smoke-budget to turn it back on." in runsView
                ) null else "runs: $runsView",
                if (errorsView.indexOf("Turned off") == 1 &&
                    "⏸ smoke-budget v1: hit its limits 5 times in 60 s" in errorsView &&
                    errorsView.getOrNull(
                        errorsView.indexOf("⏸ smoke-budget v1: hit its limits 5 times in 60 s") + 1,
                    ) == "  Run /servereditor enable smoke-budget to turn it back on."
                ) null else "errors: $errorsView",
            )
        }

        check("errors: the 5 identical LOOP_LIMITs are one record ×5, with one console line") {
            val rec = records().last { it.scriptId == "smoke-budget" && it.code == ErrorCode.LOOP_LIMIT }
            val view = plugin.errorLines(all = false).map { plain(it) }
            val consoleLines = console.filter { "smoke-budget v1 · f_loop" in it }
            val loopLine = view.firstOrNull { "f_loop" in it }
            detail = "$loopLine | console: $consoleLines"
            all(
                expect(rec.count, 5), expect(rec.blockId, "f_loop"),
                if (view.any { it.startsWith("✘ smoke-budget v1 · f_loop: ") && it.endsWith(" ×5") }) null
                else "no ×5 line: $view",
                expect(consoleLines.size, 1),
            )
        }

        check("auto-disable: /servereditor enable (tab-completed) brings it back") {
            val tab = plugin.onTabComplete(Bukkit.getConsoleSender(), command, "servereditor", arrayOf("enable", "smoke-b"))
            plugin.onCommand(Bukkit.getConsoleSender(), command, "servereditor", arrayOf("enable", "smoke-budget"))
            val runs = dispatch("smoke-budget", "t_flat") // one run, which hits LOOP_LIMIT
            drain()
            all(
                expect(tab, listOf("smoke-budget")),
                expect(plugin.engine.isDisabled("smoke-budget"), false),
                expect(runs.map { it.error?.code }, listOf(ErrorCode.LOOP_LIMIT)),
            )
        }

        check("auto-disable: editing the file and reloading also turns it back on") {
            repeat(4) { dispatch("smoke-budget", "t_flat") } // with the run above, five hits turn it off again
            drain()
            val wasDisabled = plugin.engine.isDisabled("smoke-budget")
            budgetFile.writeText(budgetFile.readText().replace("Budget: 1000000 rounds", "Budget: one million rounds"))
            val reloaded = plugin.reloadScripts(Bukkit.getConsoleSender()).second.map { plain(it) }
            val line = reloaded.first { " smoke-budget v" in it }
            detail = line
            all(
                expect(wasDisabled, true),
                expect(line, "✔ smoke-budget v2 loaded · turned back on"),
                expect(plugin.engine.isDisabled("smoke-budget"), false),
            )
        }
    }

    companion object {
        // Fake player with a stable identity for the interact triggers.
        private val TESTER: PlayerValue =
            PlayerValue(UUID.nameUUIDFromBytes("servereditor-selftest/tester".toByteArray()), "Tester")
    }
}
