/*
 * Runs an in-server self test of the script engine, one phase per server start, and writes one
 * tab-separated PASS or FAIL row per check to a file before shutting the server down.
 * startIfRequested builds the harness from system properties and schedules run. run picks the
 * phase's stages, then next works through a queue of (delay, body) steps on the Bukkit scheduler,
 * where each body may queue further steps through after or whenReady. The checks share the result
 * rows, the detail text, TESTER's captured messages and the engine's limits, which a check changes
 * and puts back in a finally block. Phase 1 is a chain in which each stage queues the next, and
 * phase 2 expects the versions, saved values and interrupt counts that chain leaves behind.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ErrorCode
import dev.servereditor.engine.ErrorRecord
import dev.servereditor.engine.ItemValue
import dev.servereditor.engine.Limits
import dev.servereditor.engine.ListValue
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Region
import dev.servereditor.engine.RtValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.StoredValue
import dev.servereditor.engine.TextValue
import dev.servereditor.engine.escapeMiniMessage
import dev.servereditor.engine.toMiniMessage
import dev.servereditor.engine.escapeValue
import dev.servereditor.graph.Issue
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.Severity
import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Barrel
import org.bukkit.command.PluginCommand
import org.bukkit.entity.EntityType
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemStack
import org.bukkit.permissions.PermissibleBase
import org.bukkit.permissions.ServerOperator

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
    /**
     * Result rows in the order the checks ran. finish writes them out with a closing DONE row, so
     * a file without DONE means the run never reached the end.
     */
    private val lines = mutableListOf<String>()

    // Extra context for the running check; reset at the start of each check.
    private var detail = ""

    // Messages captured for [TESTER].
    private val sent: MutableList<String> = plugin.platform.captured.getOrPut(TESTER.uuid) { mutableListOf() }

    // The three smoke scripts.
    private val scriptsDir = File(plugin.dataFolder, "scripts")
    /**
     * These are the live copies in the scripts folder. The phase edits counter and waiter in place
     * and reads them back later, and phase 2 expects those edits to survive the restart.
     */
    private val counter = File(scriptsDir, "smoke-click-counter.json")
    private val waiter = File(scriptsDir, "smoke-wait.json")
    private val bazooka = File(scriptsDir, "cow-bazooka.json")

    // Queued steps: the delay in ticks and the body to run.
    private val steps = ArrayDeque<Pair<Long, () -> Unit>>()
    /**
     * Makes sure the extra suites and the extensions start at most once, the first time next finds
     * the step queue empty.
     */
    private var extensionsRan = false

    /**
     * Appends to the end of the queue. next schedules one step at a time, so each delay counts
     * from the end of the step before it. after(20){A} followed by after(1){B} runs A 20 ticks
     * later and B one tick after A.
     */
    override fun after(ticks: Long, body: () -> Unit) {
        steps.add(ticks to body)
    }

    /**
     * The first poll goes to the end of the queue, so steps queued before this call still run
     * first. Later polls go to the front, see whenReadyPoll, so steps queued after this call wait
     * until the body has run.
     */
    override fun whenReady(max: Int, ready: () -> Boolean, body: (Int) -> Unit) {
        // Re-checks every tick until ready or [max] ticks have passed; the body gets the ticks waited.
        after(1, ReadyPoll(ready, AtomicReference(0), max, body, this))
    }

    /**
     * Context a check body adds to its row. check clears it before each body, so a value never
     * carries over from one check to the next.
     */
    override fun detail(text: String) {
        detail = text
    }

    /**
     * The body returns null to pass or a failure text to fail. For example, failure "expected 1,
     * got 2" with detail "v2" gives the row "FAIL\tname\texpected 1, got 2; v2". A passing check
     * keeps only the detail as its third column.
     */
    override fun check(name: String, body: () -> String?) {
        detail = ""
        // Catching Throwable turns a crashing body into a failed row. The rest of the step then
        // carries on, instead of the crash reaching guarded and dropping every queued step.
        val failure = try { body() } catch (t: Throwable) { "threw $t" }
        val text = failure?.let { if (detail.isEmpty()) it else "$it; $detail" } ?: detail
        // Collapsing every run of whitespace, tabs and newlines included, keeps each row on one
        // line with exactly three tab-separated columns.
        lines += "${if (failure == null) "PASS" else "FAIL"}\t$name\t${text.replace(Regex("\\s+"), " ")}"
    }

    /**
     * Uses ==, so lists, pairs, triples and data classes compare by content. Several checks pack a
     * few values into a Pair to test them together and get a single message.
     */
    private fun expect(actual: Any?, expected: Any?): String? =
        if (actual == expected) null else "expected $expected, got $actual"

    /**
     * Returns null only when every argument is null. For example, all(null, "a", "b") gives "a;
     * b".
     */
    private fun all(vararg problems: String?): String? =
        problems.filterNotNull().joinToString("; ").ifEmpty { null }

    private fun plain(c: Component): String = PlainTextComponentSerializer.plainText().serialize(c)

    /**
     * Only the per-script load results are kept. reloadWait uses the other half of the pair
     * instead, the chat lines of the reload summary.
     */
    private fun reload(): List<LoadResult> = plugin.reloadScripts(Bukkit.getConsoleSender()).first

    /** The wait-smoke load line out of a reload summary. */
    private fun reloadWait(cancel: Boolean = false): String =
        plugin.reloadScripts(Bukkit.getConsoleSender(), cancelOld = cancel).second
            .map(::plain).first { it.contains(" smoke-wait v") }

    /**
     * The first world the server lists. Every location, block snapshot and chunk the checks touch
     * is in this world.
     */
    private val world get() = Bukkit.getWorlds().first()

    /** Sends recorded for [TESTER] since the last drain; clears the list. */
    private fun drain(): List<String> = sent.toList().also { sent.clear() }

    /** Waits up to ten seconds for a saved value. */
    private fun stored(owner: UUID, name: String): StoredValue? =
        plugin.saved.readStored(owner, name).get(10, TimeUnit.SECONDS)

    /**
     * Reads the counter the wait script keeps for TESTER, parsed from its stored JSON text. It is
     * null until the first interrupt has written it.
     */
    private fun interrupts(): Double? = stored(TESTER.uuid, "interrupts")?.json?.toDouble()

    /**
     * Null when no version of the script is loaded.
     */
    private fun version(id: String): Int? = plugin.scripts.current(id)?.version

    /** Starts the single `player_interact` trigger of [script] for [who]; returns the run and the sends since the last drain. */
    private fun fire(script: String, trigger: String, who: PlayerValue = TESTER): Pair<Run, List<String>> {
        // Bypasses the event path. The single subscriber for this script and trigger is started
        // straight through the engine, and it throws when there are none or more than one.
        val sub = plugin.router.subscribers("player_interact")
            .singleOrNull { it.script.id == script && it.trigger.id == trigger }
            ?: error("no loaded trigger $script/$trigger")
        // The trigger's own item filter is passed back as the held item so that the item filter
        // matches. Without a filter, an AIR item with amount 0 is passed.
        val item = sub.filters["item"] as? ItemValue ?: ItemValue("AIR", amount = 0)
        val run = plugin.engine.start(
            sub.script, sub.trigger,
            mapOf("player" to who, "item" to item), Bukkit.getWorlds().first().name,
        )
        // The returned sends include anything captured since the last drain, not only what this
        // run said. The checks drain beforehand when that matters.
        return run to sent.toList().also { sent.clear() }
    }

    /**
     * Builds the click counter's line: clicks(4) gives "● Clicks: 4", and clicks(5, "Total
     * clicks") gives "● Total clicks: 5".
     */
    private fun clicks(n: Int, label: String = "Clicks") = "\u25cf $label: $n"

    /** Starts the single command named [name] as [who]. */
    private fun command(name: String, who: PlayerValue = TESTER): Run {
        // Matches on the command trigger's name filter rather than on a script id, and starts it
        // with an empty TEXT argument list.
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
        // Simulates TESTER joining, then waits up to 400 ticks for their saved values before any
        // phase 1 check that reads or writes them.
        plugin.engine.playerJoined(TESTER.uuid)
        whenReady(400, { plugin.saved.isLoaded(TESTER.uuid) }) {
            check("players: the test identity's saved values loaded on join") {
                expect(plugin.saved.isLoaded(TESTER.uuid), true)
            }
            phase1Checks()
        }
    }

    private fun phase1Checks() {
        // The three regions are saved before the scripts are copied in and reloaded.
        roundTwoRegions()

        // Copy every smoke script into the live scripts folder.
        val files = smokeDir.listFiles { f -> f.extension == "json" }.orEmpty()
        // Copying with overwrite puts every smoke script back to its packaged text, replacing
        // whatever an earlier run left in the live folder.
        for (from in files) from.copyTo(File(scriptsDir, from.name), overwrite = true)
        // The bazooka sits beside the smoke folder.
        File(smokeDir.parentFile, "cow-bazooka.json").copyTo(bazooka, overwrite = true)

        // The full reload, timed as a whole. A figure, not a pass/fail.
        val t0 = System.nanoTime()
        // Keyed by script id. If two results share an id, only the last one is kept.
        val results = reload().associateBy { it.id }
        // System.nanoTime differences are in nanoseconds, and dividing by 1e6 gives milliseconds.
        val totalMs = (System.nanoTime() - t0) / 1e6

        check("load: budget, cleanup, click-counter, commands, explosion, loop-if, players, tick, wait, launch, cow-bazooka load as v1") {
            detail = "full reload of ${results.size} scripts took ${ms(totalMs)}"
            all(*listOf(
                "smoke-budget", "smoke-cleanup", "smoke-click-counter", "smoke-commands",
                "smoke-explosion", "smoke-loop-if", "smoke-players", "smoke-tick",
                "smoke-wait", "smoke-launch", "cow-bazooka",
            ).map { id ->
                val r = results[id]
                // A script passes only if it loaded, is current, and is at version 1. A missing
                // result is reported as "missing", a failed one with its issues.
                if (r != null && r.ok && r.current?.version == 1) null else "$id: ${r?.issues ?: "missing"}"
            }.toTypedArray())
        }
        check("load: smoke-registry, which needs DRIED_GHAST (1.21.6+)") {
            val r = results["smoke-registry"] ?: return@check "missing"
            detail = if (r.ok) "loaded v${r.current?.version}"
                     else "refused: " + r.issues.joinToString(transform = { "${it.code} ${it.message}" })
            // The registry property says whether this server knows the id. When it does not, the
            // load must fail with exactly one issue, UNKNOWN_REGISTRY_ID, and nothing else.
            if (registryLoads) expect(r.ok, true) else expect(r.issues.map { it.code }, listOf(IssueCode.UNKNOWN_REGISTRY_ID))
        }
        check("explosion: smoke-explosion loads with a warning on its power 50 literal, and none on the other explosion") {
            val r = results["smoke-explosion"] ?: return@check "missing"
            detail = r.issues.joinToString { it.message }
            // Expects exactly one issue: a WARNING of EXPLOSION_POWER_CLAMPED on input power of
            // block e_power. An extra issue on the other explosion would fail the check.
            expect(
                r.issues.map { Triple(it.severity, it.code, it.blockId to it.input) },
                listOf(Triple(Severity.WARNING, IssueCode.EXPLOSION_POWER_CLAMPED, "e_power" to "power"))
            )
        }
        check("reload output: summary line") {
            // Builds the reload summary from the results just collected, without cancellation and
            // with both extra lists empty.
            val lines = Messages.reload(results.values.toList(), plugin.scripts.loaded.size, false, emptyList(), emptyList())
            val last = plain(lines.last())
            detail = last
            // Counts the smoke JSON files plus the bazooka. With 15 smoke files that gives "16
            // scripts live", or "15 scripts live, 1 did not load" when the registry script is
            // refused.
            val scripts = (smokeDir.listFiles { f -> f.extension == "json" }.orEmpty().size + 1)
            expect(last, "Cube Code \u203a " + if (registryLoads) "$scripts scripts live" else "${scripts - 1} scripts live, 1 did not load")
        }
        // The wait warning follows its script's line, and no line is wider than the chat.
        check("reload output: LONG_WAIT warning under smoke-wait") {
            val lines = Messages.reload(results.values.toList(), plugin.scripts.loaded.size, false, emptyList(), emptyList()).map { plain(it) }
            // The warning must be on the line right after smoke-wait's own line. Every line must
            // also fit the 57-character chat width the checks use.
            val warned = lines.indexOfFirst { it.startsWith("✔ smoke-wait v1 loaded") }
            detail = lines.getOrNull(warned + 1).toString()
            all(
                if (lines.getOrNull(warned + 1)?.startsWith("  ⚠ l_wait: waits 600 s, over 5 minutes") == true) null else "no warning line: $lines",
                if (lines.all { it.length <= 57 }) null else "a line is longer than chat width",
            )
        }

        // Three clicks count up from 1.
        check("click counter: Clicks: 1, 2, 3") {
            // A local list that shadows the field. It gathers each click's sends, so the three
            // results compare as one list.
            val sent = mutableListOf<String>()
            (1..3).forEach { _ -> sent += fire("smoke-click-counter", "t_click").second }
            expect(sent, (1..3).map { clicks(it) })
        }

        // --- Loop and if/else. Round 1 takes the else branch, the other
        // four take the then branch. ---
        check("loop and if/else: else once, then four times") {
            // Round 1 takes the else branch and rounds 2 to 5 take then, so the expected lines
            // read "Round 1: else", "Round 2: then" and so on up to "Round 5: then".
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
            // A single loop of a million rounds has to stop at LOOP_LIMIT on block f_loop, after
            // sending only its opening line.
            val (run, sent) = fire("smoke-budget", "t_flat")
            detail = run.error.toString()
            all(expect(run.error?.code to run.error?.blockId, ErrorCode.LOOP_LIMIT to "f_loop"),
                expect(sent, listOf("● Budget: 1000000 rounds, expect LOOP_LIMIT")))
        }
        check("limits: sneaking bone stops at INSTRUCTION_LIMIT") {
            // The nested loops stay under the loop limit but have to stop at the instruction
            // budget instead. Only the code is compared, because the failing block can vary.
            val (run, sent) = fire("smoke-budget", "t_nested")
            detail = run.error.toString()
            all(expect(run.error?.code, ErrorCode.INSTRUCTION_LIMIT),
                expect(sent, listOf("● Budget: nested loops, expect INSTRUCTION_LIMIT")))
        }

        // --- The registry script only runs where it loaded. ---
        if (registryLoads) {
            // Runs only when the registry id is known, because otherwise smoke-registry never
            // loaded and fire would throw.
            check("registry script runs") {
                expect(fire("smoke-registry", "t_click").second,
                    listOf("● Registry test: DRIED_GHAST is known here"))
            }
        }

        // --- Offline players. The io thread is held busy, so a run for an
        // offline player must pause while their saved values load. ---
        var waiting: Run? = null
        var errorsBefore = 0
        // The error count is taken first, so the follow-up check can show the paused run recorded
        // no error.
        check("offline player: the run waits for their saved values to load") {
            errorsBefore = plugin.engine.errors.records().size
            val gate = CountDownLatch(1)
            // Queues a task that holds the io thread for up to ten seconds, so OFFLINE's saved
            // values cannot finish loading while the run is fired.
            plugin.io.execute { gate.await(10, TimeUnit.SECONDS) }
            try {
                // OFFLINE never joined, so the run must pause on their UUID and send nothing yet.
                val (run, sent) = fire("smoke-click-counter", "t_click", OFFLINE)
                waiting = run
                all(
                    expect(run.status to run.waitingFor, RunStatus.PAUSED to OFFLINE.uuid),
                    expect(sent, emptyList<String>()),
                )
            } finally {
                // The gate has to be released in every case. Otherwise the io thread stays blocked
                // for the full ten seconds and later saved-value reads stall.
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

            // Called inside the whenReady body so that the edit checks start only after the
            // offline run has settled.
            phase1Edits()
        }
    }

    // ----- styled characters: colour and bold rendering ---------------------

    private fun styledChars(c: Component): List<Pair<Char, Style>> {
        // Collects every character of the text with the style it renders in.
        val out = mutableListOf<Pair<Char, Style>>()
        // Walks the tree from an empty style, so a character only gets a colour or decoration that
        // some component on its path actually sets.
        styledCharsWalk(out, c, Style.empty())
        return out
    }

    /**
     * Returns a one-word style such as "#ff5555 bold" or "none" for the needle's characters. It
     * returns an explanation instead when the needle is absent or its characters render in
     * different styles.
     */
    private fun styleOf(c: Component, needle: String): String {
        val chars = styledChars(c)
        // The flattened characters line up one for one with the joined string, so an index found
        // in the string also indexes the list.
        val at = chars.joinToString("") { it.first.toString() }.indexOf(needle)
        if (at < 0) return "'$needle' not in '${plain(c)}'"
        // The style text is the lowercase hex colour or "none", plus " bold" only when BOLD is
        // explicitly TRUE. An unset decoration therefore counts as not bold.
        val styles = chars.subList(at, at + needle.length)
            .map { it.second }
            .map {
                (it.color()?.asHexString()?.lowercase(Locale.ROOT) ?: "none") +
                    if (it.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE) " bold" else ""
            }
            .distinct()
        return styles.singleOrNull() ?: "'$needle' has mixed styles $styles"
    }

    /** Legacy `&` codes, hex colours, MiniMessage tags and escapes turn into the MiniMessage the engine sends. */
    private fun formattingChecks() {
        // Each case compares the exact MiniMessage output, then parses it and compares the plain
        // text. The last case checks the colour and bold the parsed text really renders in.
        check("formatting: & codes, &#hex, tags and escapes become MiniMessage") {
            val problems = mutableListOf<String>()
            // Counts how many cases were parsed and rendered, which goes into the detail.
            val n = AtomicReference<Int?>(0)
            val mm = MiniMessage.miniMessage()
            // For example, "&cRed &lbold" must become "<reset><red>Red <bold>bold" and read as
            // "Red bold" once parsed.
            formattingRun(problems, n, mm, "&c &l", toMiniMessage("&cRed &lbold"), "<reset><red>Red <bold>bold", "Red bold")
            formattingRun(problems, n, mm, "&#hex", toMiniMessage("&#FFAA00x"), "<reset><#ffaa00>x", "x")
            formattingRun(problems, n, mm, "tags", toMiniMessage("<green>ok</green>"), "<green>ok</green>", "ok")
            formattingRun(problems, n, mm, "lone <", toMiniMessage("a < b"), "a < b", "a < b")
            formattingRun(problems, n, mm, "\\&", toMiniMessage("\\&cnot a code"), "&cnot a code", "&cnot a code")
            // An inserted value keeps its text: escapeValue turns "<red>&a" into a form whose
            // MiniMessage is "\\<red>&a", which shows as the literal "<red>&a".
            formattingRun(problems, n, mm, "value", toMiniMessage(escapeValue("<red>&a")), "\\<red>&a", "<red>&a")
            val style = styleOf(mm.deserialize(toMiniMessage("&c&lX")), "X")
            // &c followed by &l must render colour #ff5555 and bold together, not lose the colour
            // when bold starts.
            if (style != "#ff5555 bold") problems += "&c&l: shows $style, expected #ff5555 bold"
            detail = "${n.get()} rendered"
            problems.joinToString("; ").ifEmpty { null }
        }
    }

    /**
     * Dumps every registry hint the plugin knows. Per hint, it either writes the docs file (update
     * mode) or checks the file on disk is current, then it checks the dumped ids and names.
     */
    private fun registryChecks() {
        val version = Bukkit.getMinecraftVersion()
        val dumps = PaperRegistries.hints.associateWith { RegistryDump.dump(it) }
        for ((hint, entries) in dumps) {
            check("registry dump: $hint.json is " + if (updateRegistries) "written" else "up to date with the server") {
                // Without a docs directory there is no file to write or compare, so that hint's
                // check fails with the property name.
                val file = RegistryDump.file(docsDir ?: return@check "servereditor.selftest.docs is not set", version, hint)
                val short = "docs/registries/$version/$hint.json"
                detail = "$short: ${entries.size} values" +
                    if (hint == "material") ", ${entries.count { it.item }} items" else ""
                // The empty-dump case comes first, so update mode never writes a file with no
                // values.
                when {
                    entries.isEmpty() -> "$hint dumped no values"
                    updateRegistries -> {
                        file.parentFile.mkdirs()
                        file.writeText(RegistryDump.render(hint, version, entries))
                        null
                    }
                    else -> RegistryDump.staleReason(file, hint, version, entries)?.let {
                        "$short is stale: run the self test with -Dservereditor.selftest.registries.update=true ($it)"
                    }
                }
            }
        }
        // exists returning false or null both count as rejected. The message lists at most five
        // ids, followed by the total.
        check("registry dump: every dumped id is accepted by the plugin's registry check") {
            val rejected = dumps.flatMap { (hint, entries) ->
                entries.filter { PaperRegistries.exists(hint, it.id) != true }.map { "$hint:${it.id}" }
            }
            detail = dumps.entries.joinToString { "${it.key} ${it.value.size}" }
            rejected.take(5).joinToString().takeIf { it.isNotEmpty() }
                ?.let { "rejected: $it (${rejected.size} in all)" }
        }
        check("registry dump: names are English words, not translation keys") {
            // Spot checks from distinct registries, plus a structural rule for everything else.
            val samples = mapOf(
                "entity_type" to ("COW" to "Cow"),
                "material" to ("RED_CONCRETE" to "Red Concrete"),
            )
            // The sound entry is looked up by its dotted id. Its display name must still be plain
            // words, "Entity Cow Ambient".
            val sound = dumps["sound"].orEmpty().firstOrNull { it.id == "entity.cow.ambient" }
            detail = "sample names: " +
                (samples.map { (hint, p) -> "${p.first} = ${dumps[hint]?.firstOrNull { it.id == p.first }?.name}" } +
                    listOf("BLAZE_ROD = ${dumps["material"]?.firstOrNull { it.id == "BLAZE_ROD" }?.name}"))
                    .joinToString("; ")
            all(
                *samples.map { (hint, p) -> expect(dumps[hint]?.firstOrNull { it.id == p.first }?.name, p.second) }.toTypedArray(),
                expect(dumps["material"]?.firstOrNull { it.id == "BLAZE_ROD" }?.name, "Blaze Rod"),
                expect(sound?.name, "Entity Cow Ambient"),
                dumps.values.flatten().firstOrNull { '.' in it.name || it.name.first().isLowerCase() }
                    ?.let { "looks like a key: $it" },
            )
        }
    }

  // 1. Placeholder escaping -----------------------------------------------
  private fun phase1Edits() {
    // Sends the escaped value through the platform. The captured text must show the tags as
    // literal characters, so they are printed rather than read as formatting.
    check("placeholders: inserted values are escaped for MiniMessage") {
      plugin.platform.sendMessage(TESTER, "<gray>${escapeMiniMessage("<red>a\\b</red>")}")
      expect(sent.toList().also { sent.clear() }, listOf("<red>a\\b</red>"))
    }

    // The formatting and registry checks run here, within the same step, before the script edits
    // below.
    formattingChecks()
    registryChecks()

    // 2. A broken edit is caught, not run. The brace closing the first object
    //    after "blocks" is dropped to break the JSON.
    val original = counter.readText()
    // Finds the first "    }," after "blocks" and adds 4 to step over its indent onto the brace.
    // If the match starts at 120, the brace is at 124, and removing 124 until 125 drops only that
    // character and keeps the comma.
    val brace = original.indexOf("    },", original.indexOf("\"blocks\"")) + 4
    // The broken text goes to the live file and is reloaded by the check below. The next edit
    // writes a fresh text built from original.
    counter.writeText(original.removeRange(brace, brace + 1))
    check("broken JSON: refused with line and column, v1 keeps running") {
      // single throws unless the reload returned exactly one result for the click counter, and
      // that surfaces as a "threw" failure.
      val r = reload().single { it.id == "smoke-click-counter" }
      detail = plain(Messages.loadFailure(r, false))
      all(
        expect(r.ok, false),
        expect(r.issues.map { it.code }, listOf(IssueCode.PARSE_ERROR)),
        if (r.issues.first().message.contains(Regex("^line \\d+, col \\d+: "))) null
        else "no line/column: ${r.issues.first().message}",
        expect(r.current?.version, 1),
        expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(4))),
      )
    }

    // 3. An edit is a new version; restoring it is too.
    counter.writeText(original.replace("Clicks:", "Total clicks:"))
    check("edit: changed text loads as v2 and runs") {
      val r = reload().single { it.id == "smoke-click-counter" }
      all(
        expect(r.ok to r.current?.version, true to 2),
        expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(5, "Total clicks"))),
      )
    }
    // The restored text matches v1 but still loads as a new version, v3. Version numbers only go
    // up, and phase 2 checks that v3 survives the restart.
    counter.writeText(original)
    check("edit: restoring the text loads v3") {
      val r = reload().single { it.id == "smoke-click-counter" }
      all(
        expect(r.ok to r.current?.version, true to 3),
        expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(6))),
      )
    }

    // 4. Errors view: newest first, load failures grouped, nothing clipped.
    check("errors view: load failures grouped, runtime errors newest first") {
      val sender = Bukkit.getConsoleSender()
      // The wide lines go to the console so they appear in the server log. Only the narrow view
      // below is checked.
      plugin.errorLines(true).forEach(sender::sendMessage)

      val view = plugin.errorLines(false).map(::plain)
      detail = view.joinToString(" | ")
      val loop = view.indexOfFirst { it.startsWith("✘ smoke-budget v1 · f_loop: ") }
      val budget = view.indexOfFirst { it.startsWith("✘ smoke-budget v1 · n_") }

      // Both budget errors must be present, with the newer INSTRUCTION_LIMIT line above the
      // LOOP_LIMIT line. budget in 0 until loop is false when either line is missing.
      all(
        if (budget in 0 until loop) null else "INSTRUCTION_LIMIT (newer) should come before LOOP_LIMIT",
        if (registryLoads) {
          expect(view.contains("Did not load"), false)
        } else {
          // When smoke-registry was refused, the "Did not load" group must come before the "While
          // running" group and list the registry file.
          val runtime = view.indexOf("While running")
          val loads = view.indexOf("Did not load")
          expect((loads in 0 until runtime) && view.any { it.startsWith("✘ smoke-registry.json: ") }, true)
        },
        if (view.all { it.length <= 57 }) null else "a line is longer than chat width",
      )
    }

    // Waits are the next stage, queued from within this step.
    waits()
  }

  // 5. Waits --------------------------------------------------------------
  private fun waits() {
    // The untouched text is kept so that each later version is a single edit of it, made by
    // waitsEdit.
    val original = waiter.readText()
    var run: Run? = null

    check("wait: run pauses with its locals; /servereditor runs lists it") {
      val (r, said) = fire("smoke-wait", "t_short")
      run = r
      // Builds the /servereditor runs view from the live runs, the engine's tick and the current
      // versions. Its second line must show the one paused run against the per-script limit.
      val runs = Messages.runs(
        plugin.engine.live(),
        plugin.engine.now,
        ::version,
        limits = plugin.engine.limits,
      ).map(::plain)
      detail = runs.joinToString(" | ")
      all(
        expect(r.status, RunStatus.PAUSED),
        expect(said, listOf("● Wait: start, n = 41")),
        expect(
          runs.getOrNull(1),
          "• smoke-wait v1 · 1 paused · 1/${plugin.engine.limits.liveRunsPerScript}",
        ),
      )
    }

    // Twenty ticks after this step, the short wait must have resumed with its local n going from
    // 41 to 42.
    after(20) {
      check("wait: resumes 0.5 s later with its locals intact") {
        all(
          expect(run?.status, RunStatus.DONE),
          expect(drain(), listOf("● Wait: resumed, n = 42")),
        )
      }
    }

    after(1) {
      check("reload during a wait: v2 loads, the line counts the run still on v1") {
        // Starts a fresh wait on v1, then edits the file so the resume text names the version. A
        // run that stays on v1 still prints "Wait: resumed".
        run = fire("smoke-wait", "t_short").first
        waitsEdit(original, 2)
        val line = reloadWait()
        detail = line
        all(
          expect(version("smoke-wait"), 2),
          expect(line, "✔ smoke-wait v2 loaded · 1 run still on v1"),
        )
      }
    }

    after(20) {
      check("reload during a wait: the run finishes on v1") {
        // The run finished on version 1 and printed v1's text, even though v2 is current.
        all(
          expect(run?.status to run?.version, RunStatus.DONE to 1),
          expect(drain(), listOf("● Wait: resumed, n = 42")),
        )
      }
    }

    after(1) {
      check("reload cancel: cancels the v2 run, If interrupted fires once") {
        // This time the reload cancels the old run. That run was started on v2, its If interrupted
        // sends n = 41, and the interrupt counter reaches 1.
        run = fire("smoke-wait", "t_short").first
        waitsEdit(original, 3)
        val line = reloadWait(cancel = true)
        detail = line
        all(
          expect(line, "✔ smoke-wait v3 loaded · 1 run on v2 canceled"),
          expect(run?.status, RunStatus.CANCELED),
          expect(drain(), listOf("● Wait: interrupted, n = 41")),
          expect(interrupts(), 1.0),
        )
      }
    }

    after(20) {
      check("reload cancel: the canceled run never resumes") {
        // Nothing more may arrive from the canceled run once its wait would have ended.
        expect(drain(), emptyList<String>())
      }
    }

    after(1) {
      check("player quit: cancels the player's waiting run") {
        // The long wait belongs to TESTER. playerQuit must return exactly that run, cancel it and
        // raise the interrupt counter to 2.
        val (r, said) = fire("smoke-wait", "t_long")
        all(
          expect(said, listOf("● Long wait: 10 minutes")),
          expect(plugin.playerQuit(TESTER.uuid), listOf(r)),
          expect(r.status, RunStatus.CANCELED),
          expect(drain(), listOf("● Wait: interrupted, n = 0")),
          expect(interrupts(), 2.0),
        )
      }
      // TESTER rejoins and starts another long wait that is still paused when the server stops.
      // Phase 2 expects the clean shutdown to raise the counter to 3.
      plugin.engine.playerJoined(TESTER.uuid)
      fire("smoke-wait", "t_long")
    }

    after(1) {
      bazookaBlocks()
    }
  }

  /**
   * Always uses a dot as the decimal sign: 12.345 gives "12.3 ms".
   */
  private fun ms(m: Double): String = String.format(Locale.ROOT, "%.1f ms", m)

  /**
   * Reads a global saved variable, one with a null owner, as the given type.
   */
  private fun global(name: String, type: String = "number"): RtValue? =
    plugin.saved.get(null, name, TypeRef.parse(type))

  /**
   * A fixed box, x -8..8, y -64..-40 and z -8..24, of 17 × 25 × 33 = 14,025 block types. Comparing
   * two snapshots shows whether an explosion changed anything in the test plot.
   */
  private fun snapshot(): List<Material> =
    (-8..8).flatMap { x -> (-64..-40).flatMap { y -> (-8..24).map { z -> world.getBlockAt(x, y, z).type } } }

    private fun bazookaBlocks() {
        // keep the test plot loaded while projectiles fly over it
        for (cx in -2..2) for (cz in -1..1) world.setChunkForceLoaded(cx, cz, true)
        // Every explosion the platform makes is recorded here until the list is unset again at the
        // end of the bazooka stage.
        val explosions = mutableListOf<Pair<LocationValue, Boolean>>().also { plugin.platform.explosions = it }
        val landings = mutableListOf<Triple<ProjectileTracker.Flight, Location, String>>()
        // Records every landing with its place and reason, "block" or "timeout". The observer is
        // cleared together with the explosion list.
        plugin.tracker.observer = { f, at, why -> landings += Triple(f, at, why) }
        val items = plugin.platform.capturedItems.getOrPut(TESTER.uuid) { mutableListOf() }
        val bars = plugin.platform.capturedActionBars.getOrPut(TESTER.uuid) { mutableListOf() }

        // the action bars sent since the last call
        fun bars(): List<String> = bars.toList().also { bars.clear() }

        fun where(l: Location): String = "${l.blockX} ${l.blockY} ${l.blockZ}"

        // Giving the item goes to the captured item list, so exactly one stack must be there with
        // the hidden tag "cow_bazooka".
        check("bazooka: /bazooka gives a paper named Cow Bazooka, with its hidden tag") {
            val run = command("bazooka")
            val stack = items.singleOrNull() ?: return@check "expected one item, got $items"
            val meta = stack.itemMeta
            detail = "${stack.type} '${meta.displayName()?.let { plain(it) }}', lore ${meta.lore()?.map { plain(it) }}, tag ${itemTag(stack)}"
            all(
                expect(run.status, RunStatus.DONE),
                expect(stack.type to stack.amount, Material.PAPER to 1),
                expect(meta.displayName()?.let { plain(it) }, "Cow Bazooka"),
                expect(itemTag(stack), "cow_bazooka"),
            )
        }
        check("bazooka: the click trigger knows the item by its tag, also after renaming") {
            val sub = plugin.router.subscribers("player_interact").single { it.script.id == "cow-bazooka" }
            val made = items.single()
            // The renamed copy keeps the tag, so it must still match. A plain PAPER and an empty
            // hand must not match.
            val renamed = made.clone().apply { editMeta { it.displayName(Component.text("My boomstick")) } }
            all(
                expect(holdingMatches(sub.filters, made), true),
                expect(holdingMatches(sub.filters, renamed), true),
                expect(holdingMatches(sub.filters, ItemStack(Material.PAPER)), false),
                expect(holdingMatches(sub.filters, null), false),
            )
        }
        // The block snapshot is taken before the launch, so it can be compared after the
        // explosion.
        val before = snapshot()
        var cow: ProjectileTracker.Flight? = null
        check("launch: a cow launched from a fixed origin spawns") {
            fire("smoke-launch", "t_cow")
            // The cow is taken as the newest flight right after firing. The deferred landing count
            // for smoke-launch must then be 1.
            cow = plugin.tracker.inFlight.lastOrNull()
            val e = cow?.entity
            detail = "${e?.type} at ${e?.location?.let { where(it) }}"
            all(
                expect(e?.type, EntityType.COW),
                expect(e?.isValid, true),
                expect(plugin.engine.pendingDeferred("smoke-launch"), 1),
            )
        }
        // Five seconds later the cow must have landed on a block, not by timeout.
        after(100L) {
            check("launch: on_land fires within the flight-time limit (10 s)") {
                val l = landings.firstOrNull { it.first === cow } ?: return@check "no landing"
                detail = "landed after ${l.first.ticks} ticks (${l.third}) at ${where(l.second)}"
                expect(l.third, "block")
            }
            check("launch: the explosion happens and breaks no blocks") {
                // Without that landing there is no explosion to judge, so the check fails at once.
                if (landings.none { it.first === cow }) return@check "no landing"
                all(
                    expect(explosions.size, 1),
                    expect(snapshot(), before),
                )
            }
            check("launch: the cow is gone afterward") {
                val e = cow?.entity ?: return@check "no cow"
                all(
                    expect(e.isValid, false),
                    expect(Bukkit.getEntity(e.uniqueId), null),
                    expect(plugin.engine.pendingDeferred("smoke-launch"), 0),
                )
            }
            check("cooldown: the first shot fires, a second one within 3 s hits If still on cooldown (Reloading... {remaining_seconds}s)") {
                // Each bars() call empties the action bar list, so afterFirst and afterSecond hold
                // only what each shot produced.
                val first = fire("cow-bazooka", "t_click").first
                val afterFirst = bars()
                val second = fire("cow-bazooka", "t_click").first
                val afterSecond = bars()
                detail = afterSecond.joinToString()
                all(
                    expect(first.status to afterFirst, RunStatus.DONE to emptyList<String>()),
                    expect(second.status, RunStatus.DONE),
                    expect(afterSecond, listOf("Reloading... 3s")),
                )
            }
        }
        after(50L) {
            // Fifty ticks is 2.5 s after the first shot, so 0.5 s of the 3 s remain and the bar
            // must read "Reloading... 1s".
            check("cooldown: 2.5 s later it is still cooling down, 1 s left") {
                fire("cow-bazooka", "t_click")
                expect(bars(), listOf("Reloading... 1s"))
            }
        }
        after(12L) {
            // Another 12 ticks makes 62 since the first shot, past the 3 s. One shot fires without
            // a bar, and the next starts a new 3 s cooldown.
            check("cooldown: after 3 s the next shot fires and starts a new cooldown") {
                val run = fire("cow-bazooka", "t_click").first
                val ready = bars()
                fire("cow-bazooka", "t_click")
                all(
                    expect(run.status, RunStatus.DONE),
                    expect(ready, emptyList<String>()),
                    expect(bars(), listOf("Reloading... 3s")),
                )
            }
            // A snowball and a floating cow are launched here, so that the checks 60 ticks later
            // can judge their landings.
            fire("smoke-launch", "t_snow")
            fire("smoke-launch", "t_float")
        }
        after(60L) {
            check("launch: a snowball (a real projectile) triggers on_land on its hit event") {
                val l = landings.firstOrNull { it.first.entity.type == EntityType.SNOWBALL }
                    ?: return@check "no snowball landed"
                detail = "landed after ${l.first.ticks} ticks (${l.third}) at ${where(l.second)}"
                all(
                    expect(global("launch_snow_landed"), NumberValue(1.0)),
                    expect(l.third, "block"),
                )
            }
            // The floating cow never touches the ground. It must land by "timeout" at exactly 20
            // ticks, its 1 s maximum.
            check("launch: a cow still flying at its max flight time (1 s) lands by timeout") {
                val l = landings.lastOrNull { it.first.entity.type == EntityType.COW }
                    ?: return@check "no cow landed"
                detail = "landed after ${l.first.ticks} ticks (${l.third})"
                all(
                    expect(global("launch_float_landed"), NumberValue(1.0)),
                    expect(l.third to l.first.ticks, "timeout" to 20L),
                )
            }
            check("launch: the in-flight cap refuses launches past deferred-runs-per-script") {
                val limits = plugin.engine.limits
                val errors = plugin.engine.errors.records().size
                // With deferredPerScript set to 2, two of the three launches fly. The third must
                // be refused with exactly one DEFERRED_LIMIT record on f_launch.
                plugin.engine.limits = limits.copy(deferredPerScript = 2)
                try {
                    repeat(3) { fire("smoke-launch", "t_float") }
                } finally {
                    plugin.engine.limits = limits
                }
                val inFlight = plugin.tracker.inFlight.count { it.landing.run.script.id == "smoke-launch" }
                val newErrors = plugin.engine.errors.records().drop(errors)
                detail = newErrors.joinToString { "${it.code} at ${it.blockId}" }
                all(
                    expect(inFlight, 2),
                    expect(plugin.engine.pendingDeferred("smoke-launch"), 2),
                    expect(newErrors.map { it.code to it.blockId }, listOf(ErrorCode.DEFERRED_LIMIT to "f_launch")),
                )
            }
        }
        after(40L) {
            check("launch: capped launches land, nothing left in flight") {
                // Forty ticks later every capped flight has landed: no flights and no pending
                // landings for smoke-launch.
                expect(
                    plugin.tracker.inFlight.size to plugin.engine.pendingDeferred("smoke-launch"),
                    0 to 0,
                )
            }
            check("command: a name the server or another script already has fails to load") {
                val clash = File(scriptsDir, "smoke-clash.json")
                // One script with two command triggers. "give" clashes with a server command and
                // "bazooka" with cow-bazooka, so both must be refused as COMMAND_CONFLICT.
                clash.writeText(
                    "{\"format\":1,\"id\":\"smoke-clash\",\"version\":1,\"triggers\":[\n                       {\"id\":\"t_give\",\"type\":\"command\",\"inputs\":{\"name\":{\"literal\":\"give\"}}},\n                       {\"id\":\"t_bazooka\",\"type\":\"command\",\"inputs\":{\"name\":{\"literal\":\"bazooka\"}}}]}"
                )
                val r = try {
                    reload().single { it.id == "smoke-clash" }
                } finally {
                    // The file is deleted and reloaded again in every case, so the clash script
                    // never stays loaded for the checks after it.
                    clash.delete()
                    reload()
                }
                detail = r.issues.joinToString(" | ") { "${it.blockId}: ${it.message}" }
                all(
                    expect(r.ok to r.current, false to null),
                    expect(
                        r.issues.map { it.code to it.blockId },
                        listOf(IssueCode.COMMAND_CONFLICT to "t_give", IssueCode.COMMAND_CONFLICT to "t_bazooka"),
                    ),
                    if ("script 'cow-bazooka'" in r.issues.last().message) null else "should name cow-bazooka",
                    expect(plugin.scripts.commands()["bazooka"], "cow-bazooka"),
                )
            }
            check("command: a name written with its slash is refused by the definition's pattern, not a conflict") {
                val slash = File(scriptsDir, "smoke-slash.json")
                slash.writeText(
                    "{\"format\":1,\"id\":\"smoke-slash\",\"version\":1,\"triggers\":[{\"id\":\"t_slash\",\"type\":\"command\",\"inputs\":{\"name\":{\"literal\":\"/bazooka\"}}}]}"
                )
                val r = try {
                    reload().single { it.id == "smoke-slash" }
                } finally {
                    slash.delete()
                    reload()
                }
                detail = r.issues.joinToString(" | ") { "${it.code} ${it.blockId}: ${it.message}" }
                all(
                    expect(r.ok to r.current, false to null),
                    expect(
                        r.issues.map { Triple(it.code, it.blockId, it.message) },
                        listOf(Triple(IssueCode.INVALID_LITERAL, "t_slash", "command '/bazooka' may only use a-z 0-9 _ -")),
                    ),
                )
            }
            check("reload: /servereditor reload applies an edited cow-bazooka within the same server tick (Phase 0 gate: under 3 s)") {
                bazooka.writeText(bazooka.readText().replace("Right-click to launch a cow", "Right-click to launch a cow!"))
                // Comparing server ticks before and after shows the reload finished within one
                // tick. The milliseconds are only information.
                val tick = Bukkit.getCurrentTick()
                val t = System.nanoTime()
                val (results) = plugin.reloadScripts(Bukkit.getConsoleSender())
                val took = (System.nanoTime() - t) / 1E06
                val ticks = Bukkit.getCurrentTick() - tick
                val r = results.single { it.id == "cow-bazooka" }
                detail = "applied v${r.current?.version} in $ticks ticks (${ms(took)} on this machine, for information; all ${results.size} scripts checked)"
                all(
                    expect(r.ok to r.changed, true to true),
                    expect(plugin.scripts.current("cow-bazooka")?.version, r.current?.version),
                    if (ticks == 0) null else "took $ticks ticks",
                )
            }
            check("reload: a cow-bazooka saved with CRLF line endings loads") {
                // Existing CRLF is turned into LF first, so the second replace cannot produce
                // "\r\r\n".
                bazooka.writeText(bazooka.readText().replace("\r\n", "\n").replace("\n", "\r\n"))
                val (results) = plugin.reloadScripts(Bukkit.getConsoleSender())
                val r = results.single { it.id == "cow-bazooka" }
                detail = "v${r.current?.version}, ${r.issues.size} issues"
                all(
                    expect(r.ok to r.issues, true to emptyList<Issue>()),
                    expect(plugin.scripts.current("cow-bazooka")?.script?.triggers?.size, 2),
                )
            }
            // Unsetting both hooks stops later stages from filling lists that nothing reads any
            // more.
            plugin.platform.explosions = null
            plugin.tracker.observer = null
        }
        after(1L) { sandbox() }
    }

    // --- plumbing ---

    private val command: PluginCommand get() = plugin.getCommand("servereditor")!!

    /**
     * Goes through the plugin's real dispatch. The matcher accepts only the filter map of this one
     * subscriber, compared by identity, so no other subscriber starts. It returns the runs
     * started, empty when the script is disabled.
     */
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

    /**
     * Console error lines are captured for the sandbox checks. autoDisable and spawnCaps run now,
     * and tickYield runs a tick after the last step they queued.
     */
    private fun sandbox() {
        val console = mutableListOf<String>()
        plugin.platform.consoleErrors = console
        autoDisable(console)
        spawnCaps()
        after(1) { tickYield() }
    }

    private fun autoDisable(console: MutableList<String>) {
        val budgetFile = File(scriptsDir, "smoke-budget.json")

        check("auto-disable: smoke-budget is disabled on its 5th LOOP_LIMIT within 60 s") {
            plugin.engine.enable("smoke-budget")
            // Stops at the first hit that leaves the script disabled, so the expected value 5
            // means hits 1 to 4 did not disable it. null would mean six hits never did.
            val at = (1..6).firstOrNull {
                dispatch("smoke-budget", "t_flat")
                plugin.engine.isDisabled("smoke-budget")
            }
            drain()
            detail = "disabled after $at hits"
            // The newest record must be the disable notice for smoke-budget.
            val latest = records().last()
            all(
                expect(at, 5),
                expect(latest.code to latest.scriptId, ErrorCode.SCRIPT_DISABLED to "smoke-budget"),
            )
        }

        check("auto-disable: a disabled script fires no triggers; reload, runs and errors show it") {
            // While disabled, dispatch starts no run. The reload, runs and errors views must all
            // say it is turned off and how to turn it back on.
            val runs = dispatch("smoke-budget", "t_flat")
            val reloaded = plugin.reloadScripts(Bukkit.getConsoleSender()).second.map { plain(it) }
            val line = reloaded.first { " smoke-budget v" in it }
            val list = plugin.engine.live()
            val runsView = Messages.runs(
                list, plugin.engine.now, ::version,
                plugin.engine.disabled().associateBy { it.scriptId },
                plugin.engine.queuedCleanups(),
            ).map { plain(it) }
            val errorsView = plugin.errorLines(wide = false).map { plain(it) }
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
            // The five LOOP_LIMIT hits of one block are folded into a single record with count 5,
            // and the console got just one line for them.
            val rec = records().last { it.scriptId == "smoke-budget" && it.code == ErrorCode.LOOP_LIMIT }
            val view = plugin.errorLines(wide = false).map { plain(it) }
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
            // Tab completion for "smoke-b" must offer only smoke-budget. Then the real command
            // handler runs the enable.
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
            // Together with the run above, these four make five hits, enough to disable the script
            // again before the edit.
            repeat(4) { dispatch("smoke-budget", "t_flat") } // with the run above, five hits turn it off again
            drain()
            val wasDisabled = plugin.engine.isDisabled("smoke-budget")
            // Changing the script's text makes the reload load a new version, v2, and that turns
            // the script back on.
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

    // Runs the engine's checks against the real server.

    // ---- checks ----

    private fun spawnCaps() {
        val launches = "smoke-launch"
        // Turned back on here in case an earlier stage left it disabled.
        plugin.engine.enable(launches)

        // Entities the script currently has in the world.
        fun alive(): Int = spawnCapsAlive(launches)

        // Fires the launch trigger `launch` times under changed limits and returns the refusals.
        fun capped(change: (Limits) -> Limits, launch: Int): List<String> = spawnCapsCapped(launches, change, launch)

        check("spawn caps: past the per-script cap the spawn is refused and recorded") {
            // With a cap of 2 entities per script, two of the three launches spawn. The third is
            // refused with one ENTITY_LIMIT record naming the cap.
            val refused = capped({ it.copy(entitiesPerScript = 2) }, 3)
            detail = refused.joinToString()
            all(
                expect(alive(), 2),
                expect(plugin.tracker.inFlight.count { it.landing.run.script.id == launches }, 2),
                expect(plugin.engine.pendingDeferred(launches), 2),
                expect(refused,
                    listOf("ENTITY_LIMIT at f_launch: spawn refused: script already has 2 spawned entities in the world")),
            )
        }
        check("spawn caps: the per-tick spawn rate refuses spawns past it in one tick") {
            // The rate limit is set one above this tick's spawns, so one launch spawns (alive goes
            // to 3) and the second is refused with a "this tick" message.
            val now = plugin.engine.entities.spawnedThisTick
            val refused = capped({ it.copy(spawnsPerTick = now + 1) }, 2)
            detail = refused.joinToString()
            all(
                expect(alive(), 3),
                expect(refused.map { it.substringBefore(":") }, listOf("ENTITY_LIMIT at f_launch")),
                if ("this tick" in refused.single()) null else "not the rate cap",
            )
        }
        check("spawn caps: the global cap counts every script's entities") {
            val total = plugin.engine.entities.total
            // The global cap is set one above the current total, with the rate limit lifted. One
            // launch spawns (alive 4) and the next is refused by the global cap.
            val refused = capped({ it.copy(entitiesTotal = total + 1, spawnsPerTick = 1000) }, 2)
            detail = "$total before; " + refused.joinToString()
            all(
                expect(alive(), 4),
                expect(refused.map { it.substringBefore(":") }, listOf("ENTITY_LIMIT at f_launch")),
                if ("scripts already have" in refused.single()) null else "not the global cap",
            )
        }
        after(40L) {
            check("spawn caps: landed and removed entities leave the count") {
                // Forty ticks later every floating cow has landed and been removed, and both the
                // per-script and the global count are back to 0.
                expect(alive() to plugin.engine.entities.total, 0 to 0)
            }
        }
    }

    private fun tickYield() {
        val limits = plugin.engine.limits
        val smoke = "smoke-tick"
        val recordsBefore = records().size
        var run: Run? = null
        var firstTick = 0L
        check("tick budget: a run over the budget yields instead of failing, and /servereditor runs shows it") {
            // A budget of 30 blocks per tick makes the 83-block run yield twice: 30 + 30 + 23
            // blocks over three ticks. The tighter budget stays in place until the step 71 ticks
            // later puts it back.
            plugin.engine.limits = limits.copy(instructionsPerTick = 30)
            val (r, said) = fire(smoke, "t_click")
            run = r
            // The tick the run started on is kept, so the follow-up can report how many ticks the
            // run needed.
            firstTick = plugin.engine.now
            val view = Messages.runs(plugin.engine.live(), plugin.engine.now, { version(it) },
                limits = plugin.engine.limits).map(::plain)
            detail = "${r.instructions} blocks ran, then it yielded; ${view.getOrNull(1)}"
            all(
                expect(r.status to r.yielded, RunStatus.PAUSED to true),
                expect(r.error, null),
                expect(said, emptyList<String>()),
                expect(view.getOrNull(1),
                    "\u2022 $smoke v1 \u00b7 1 busy \u00b7 1/${limits.liveRunsPerScript}"),
            )
        }
        after(10L) {
            check("tick budget: it carries on from the same block over the next ticks, locals intact, nothing run twice") {
                // The run must end after exactly 83 blocks. A block repeated after a yield would
                // raise the count, and a lost local would change x = 40.
                val r = run ?: return@check "no run"
                val said = drain()
                detail = "done after ${plugin.engine.now - firstTick} ticks at 30 blocks a tick"
                all(
                    expect(r.status, RunStatus.DONE),
                    expect(r.instructions, 83),
                    expect(global("tick_result"), NumberValue(40.0)),
                    expect(said, listOf("\u25cf Tick yield: x = 40")),
                    expect(records().size, recordsBefore),
                    expect(plugin.engine.liveRuns(smoke), 0),
                )
            }
        }
        after(1L) {
            check("tick budget: seven yielding runs in a row are not sandbox hits (5 would disable the script)") {
                // Seven yielding runs are started at once. All seven must be live together, and
                // none of them may count toward the five hits that disable a script.
                repeat(7) { fire(smoke, "t_click") }
                expect(plugin.engine.liveRuns(smoke), 7)
            }
        }
        after(60L) {
            check("tick budget: all seven finished, the script is still enabled and no error was recorded") {
                val said = drain()
                // The original limits are put back here, after the yielding runs have finished.
                plugin.engine.limits = limits
                all(
                    expect(said.size, 7),
                    expect(plugin.engine.liveRuns(smoke), 0),
                    expect(plugin.engine.isDisabled(smoke), false),
                    expect(records().size, recordsBefore),
                )
            }
            after(1L) { explosions() }
        }
    }

    private fun explosions() {
        val smoke = "smoke-explosion"
        val limits = plugin.engine.limits
        // The barrel's block is at 200, -60, 200. Chunks 11..13 in both directions cover 176..223,
        // so the barrel and any nearby drops stay loaded.
        val spot = Location(world, 200.5, -60.5, 200.5)
        for (cx in 11 until 14) {
            for (cz in 11 until 14) {
                world.setChunkForceLoaded(cx, cz, true)
            }
        }
        // 27 different items, one for each slot of a barrel.
        val contents = listOf(
            Material.DIAMOND, Material.EMERALD, Material.GOLD_INGOT, Material.IRON_INGOT,
            Material.COPPER_INGOT, Material.COAL, Material.REDSTONE, Material.LAPIS_LAZULI,
            Material.QUARTZ, Material.AMETHYST_SHARD, Material.NETHERITE_INGOT, Material.STICK,
            Material.STRING, Material.FEATHER, Material.FLINT, Material.LEATHER, Material.BONE,
            Material.PAPER, Material.BOOK, Material.CLAY_BALL, Material.BRICK, Material.NETHER_BRICK,
            Material.SLIME_BALL, Material.GUNPOWDER, Material.SUGAR, Material.EGG, Material.APPLE,
        )
        // Errors are counted from here, so the power check below can tell how many records the
        // explosion stage added.
        val recordsBefore = records().size
        plugin.engine.enable(smoke)

        check("explosion drops: a block-breaking explosion drops every item although the entity caps are 2") {
            // Entity caps of 2 do not limit the barrel's drops. All 27 items must appear, and no
            // error may be recorded.
            explosionsCheck(limits, smoke, contents, recordsBefore, spot)
        }
        after(1L) {
            // Items from the previous blast are removed first, so they are not counted with this
            // blast's drops.
            explosionsClearItems(spot)
            check("explosion drops: past the drop safety cap, extra drops are refused with a warning that is no hit") {
                explosionsAllowedCheck(limits, smoke, recordsBefore, contents, spot)
            }
            explosionsClearItems(spot)
        }
        after(1L) {
            // Captures the power of each explosion the platform makes, until it is unset after the
            // check.
            val powers = mutableListOf<Float>().also { plugin.platform.explosionPowers = it }
            check("explosion power: a power 50 literal is made with 10 (the default maximum), and with 6 when the maximum is 6") {
                fire(smoke, "t_power")
                plugin.engine.limits = limits.copy(explosionMaxPower = 6.0)
                try {
                    fire(smoke, "t_power")
                } finally {
                    plugin.engine.limits = limits
                }
                detail = "made with $powers"
                // The one added record is the DROP_LIMIT warning from the step before. Both
                // clamped-power explosions must therefore add no record.
                all(
                    expect(powers, listOf(10.0f, 6.0f)),
                    expect(records().size, recordsBefore + 1),
                )
            }
            plugin.platform.explosionPowers = null
            after(1L) { cleanups() }
        }
    }

    /**
     * In-game self test of the engine: runs its checks in phases, some of them a number of ticks later
     * or once a condition holds.
     */

    private fun cleanups() {
        val file = File(scriptsDir, "smoke-cleanup.json")
        val queued = mutableListOf<Int>()
        val tickMs = mutableListOf<Double>()
        var reloadMs = 0.0
        var ranAtOnceTotal: Int? = null
        check("cleanup: reload cancel of 500 paused runs runs part of their If interrupted at once and queues the rest") {
            val limits = plugin.engine.limits
            // Room for the 500 paused runs started below.
            plugin.engine.limits = limits.copy(liveRunsPerPlayer = 1000)
            try {
                repeat(500) { fire("smoke-cleanup", "t_wait") }
            } finally {
                plugin.engine.limits = limits
            }
            val live = plugin.engine.live().count { it.script.id == "smoke-cleanup" }
            // Editing the text makes the reload load a new version, and the true argument cancels
            // every run still on v1.
            file.writeText(file.readText().replace("many canceled runs", "many canceled runs (v2)"))
            val t = System.nanoTime()
            val line = plugin.reloadScripts(Bukkit.getConsoleSender(), true).second.map(::plain)
                .first { " smoke-cleanup v" in it }
            reloadMs = (System.nanoTime() - t) / 1e6
            // cleanup_done counts If interrupted runs that have finished. Read right after the
            // reload, it gives how many ran at once. Null would mean none ran.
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
                // The number of ticks until the queue first reads 0. If it never does,
                // indexOfFirst gives -1 and ticks becomes 0, which fails the spread check.
                val ticks = queued.indexOfFirst { it == 0 } + 1
                val ranFirst = ranAtOnceTotal ?: 0
                // How many cleanups each tick ran: the drop in the queue from one tick to the next.
                val perTick = (listOf(500 - ranFirst) + queued).zipWithNext { a, b -> a - b }.take(ticks)
                // The per-tick budget is taken as the larger of the at-once count and the first
                // tick's count. In the example that is 128, and no tick may go over it.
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
            // The players stage starts in the same step, after the cleanup check.
            players()
        }
    }

    private fun players() {
        // Messages sent to JOINER are captured in their own list, apart from TESTER's sent.
        val said = plugin.platform.captured.getOrPut(JOINER.uuid) { mutableListOf() }
        var waiting: Run? = null
        var loads = 0
        check("players: a write while the join's load is in flight, and a read that waits for the load") {
            // Holds the io thread so the join's load stays in flight until the checks below are done.
            val gate = CountDownLatch(1)
            plugin.io.execute { gate.await(10L, TimeUnit.SECONDS) }
            try {
                // The loads started so far, so the checks can prove the join started exactly one
                // load.
                loads = plugin.saved.loadsStarted
                plugin.engine.playerJoined(JOINER.uuid)
                // While the io thread is held, the join's load must still be running. The set run
                // finishes at once, but the add run, which reads, must pause.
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
        // Ready once the add run is no longer paused. The body then expects it DONE, with still
        // only the one load started.
        whenReady(400, { waiting?.status != RunStatus.PAUSED }) { waited ->
            check("players: the waiting read resumes once the load is done") {
                detail = "resumed after $waited ticks; ${playersJoinerSaid(said)}"
                all(
                    expect(waiting?.status, RunStatus.DONE),
                    expect(plugin.saved.loadsStarted - loads, 1),
                )
            }
            // New baseline: any later change to loadsStarted would mean a reload.
            loads = plugin.saved.loadsStarted
        }
        after(10L) {
            check("players: a quick quit and rejoin does not reload") {
                // Quitting and rejoining at once, inside the grace period, must keep the values in
                // memory without starting a load.
                plugin.playerQuit(JOINER.uuid)
                plugin.engine.playerJoined(JOINER.uuid)
                all(
                    expect(plugin.saved.isLoaded(JOINER.uuid), true),
                    expect(plugin.saved.loadsStarted, loads),
                )
            }
            // The grace period is cut to 20 ticks for the quit below. The check 30 ticks later can
            // then see the values leave memory.
            plugin.saved.unloadGraceTicks = 20L
            plugin.playerQuit(JOINER.uuid)
        }
        after(30L) {
            check("players: after quit and the grace period (1 s here) the values leave memory") {
                expect(plugin.saved.isLoaded(JOINER.uuid), false)
            }
            check("players: a write to the offline player goes to storage without loading them") {
                // The write to an offline JOINER must go straight to storage. It must not load or
                // start loading them, and "bonus" must be stored as 5.
                val run = fire("smoke-players", "t_bonus", JOINER).first
                all(
                    expect(run.status, RunStatus.DONE),
                    expect(plugin.saved.isLoaded(JOINER.uuid) || plugin.saved.isLoading(JOINER.uuid), false),
                    expect(plugin.saved.loadsStarted, loads),
                    expect(stored(JOINER.uuid, "bonus"), StoredValue("number", "5")),
                )
            }
            // The rejoin loads the values again. The next step waits for that load before checking
            // them.
            plugin.engine.playerJoined(JOINER.uuid)
        }
        whenReady(400, { plugin.saved.isLoaded(JOINER.uuid) }) {
            check("players: after the rejoin every value is there") {
                fire("smoke-players", "t_show", JOINER)
                // Shows both values: the coins written around the first load and the bonus written
                // while offline.
                expect(playersJoinerSaid(said), listOf("\u25cf Coins: 11, bonus: 5"))
            }
            // The grace period is set back to 600 ticks before JOINER quits for the last time.
            plugin.saved.unloadGraceTicks = 600L
            plugin.playerQuit(JOINER.uuid)
            commands()
        }
    }

    private fun commands() {
        check("command: ops only refuses a non-op test identity with a short message") {
            // A non-op caller gets no run and a one-line refusal, and the command still counts as
            // taken.
            val (runs, replies, taken) = commandsType("smoke-op", commandsWho(false))
            detail = replies.joinToString()
            all(
                expect(runs, emptyList<Run>()),
                expect(replies, listOf("\u2718 You don't have permission to use /smoke-op")),
                expect(taken, true),
                expect(drain(), emptyList<String>()),
            )
        }
        check("command: an operator may run it") {
            val (runs, replies) = commandsType("smoke-op", commandsWho(true))
            all(
                expect(runs.map { it.status }, listOf(RunStatus.DONE)),
                expect(replies, emptyList<String>()),
                expect(drain(), listOf("\u25cf Ops only: ran")),
            )
        }
        check("command: a permission node lets in only who has it") {
            val without = commandsType("smoke-perm", commandsWho(false))
            // The same non-op base, with an attachment granting the node, must be let in.
            val p = commandsWho(false).apply { addAttachment(plugin, "servereditor.smoke.perm", true) }
            val with = commandsType("smoke-perm", p)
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
            val (runs, replies) = commandsType("bazooka", commandsWho(false))
            // The bazooka check gives TESTER another item. It is removed so the captured items
            // start empty again.
            plugin.platform.capturedItems[TESTER.uuid]?.clear()
            all(
                expect(runs.map { it.status }, listOf(RunStatus.DONE)),
                expect(replies, emptyList<String>()),
            )
        }
        // Turns off the console error capture that sandbox set up. This is the last stage, so the
        // steps then run out and the suites start.
        plugin.platform.consoleErrors = null
    }

    private fun phase2() {
        // Right after the restart, no player values may be in memory before anyone joins.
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

    // --- phase 2 — after the restart --------------------------------------------------------

    private fun phase2Checks() {
        check("restart: scripts load again") {
            // Every script from phase 1 must load again. smoke-registry is included only when the
            // server knows its id.
            expect(plugin.scripts.loaded.map { it.id }.sorted(),
                (listOf("cow-bazooka", "smoke-budget", "smoke-cleanup", "smoke-click-counter", "smoke-commands",
                    "smoke-daily-reward", "smoke-explosion", "smoke-kill-counter", "smoke-launch", "smoke-loop-if",
                    "smoke-players") +
                    (if (registryLoads) listOf("smoke-registry") else emptyList()) +
                    listOf("smoke-tick", "smoke-timer", "smoke-wait", "smoke-auto-pickup", "smoke-parkour",
                        "smoke-pvp-spawn", "smoke-round-timer", "smoke-coin-shop")).sorted())
        }
        check("restart: version numbers kept (click-counter v3, wait v3)") {
            // Phase 1 left the click counter at v3 after its edits and the wait script at v3 after
            // its two reload checks.
            expect(version("smoke-click-counter") to version("smoke-wait"), 3 to 3)
        }
        // Two interrupts were counted in phase 1. The third comes from the long wait TESTER left
        // paused when the server shut down.
        check("restart: clean shutdown fired If interrupted for the waiting run") { expect(interrupts(), 3.0) }
        check("restart: the next edit is v4, never a reused number") {
            // The edit must get v4. The counter carries on after the restart instead of starting
            // again from an old number.
            waiter.writeText(waiter.readText().replace("Wait v3: resumed", "Wait v4: resumed"))
            reload()
            expect(version("smoke-wait"), 4)
        }
        check("restart: click counter carries on at 7") {
            // Phase 1 clicked six times, so the first click after the restart reads 7.
            expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(7)))
        }
        check("restart: offline player's value kept") {
            expect(stored(OFFLINE.uuid, "clicks"), StoredValue("number", "1"))
        }
        check("restart: the joined, quit and rejoined player kept every value") {
            expect(stored(JOINER.uuid, "coins") to stored(JOINER.uuid, "bonus"),
                StoredValue("number", "11") to StoredValue("number", "5"))
        }
        check("restart: the 500 canceled runs' If interrupted all ran, once") {
            expect(global("cleanup_done"), NumberValue(500.0))
        }
    }

    private fun roundTwoRegions() {
        val w = world.name
        // Region.of takes a name, the world and two corners, x y z each. For example, spawn spans
        // -20..20 on x and z, from y -64 to 319.
        plugin.regionBook.save(Region.of("spawn", w, -20, -64, -20, 20, 319, 20))
        plugin.regionBook.save(Region.of("void", w, 1000, -64, 1000, 1010, -60, 1010))
        plugin.regionBook.save(Region.of("arena", w, 500, -64, 500, 540, 319, 540))
    }

    // --- run and scheduling -----------------------------------------------------------------

    private fun run() {
        // Without the docs property, the grandparent of the smoke directory is used.
        val docs = docsDir ?: smokeDir.parentFile.parentFile
        guarded {
            // Phase 1 runs two suites and the start of the phase 1 chain, and phase 3 runs only
            // the integration suite. Any other number runs the post-restart checks.
            when (phase) {
                1 -> {
                    NoIntegrationSelfTest(plugin, this, docs).run()
                    MessagesSelfTest(this).run()
                    phase1()
                }
                3 -> IntegrationSelfTest(plugin, this, docs).run()
                else -> phase2()
            }
        }
        // Starts working through the queue whether or not a stage crashed. After a crash the queue
        // is empty, so next goes to the suites and then finish.
        next()
    }

    /** Runs one stage; a crash is recorded as a failure and drops the queued steps. */
    private fun guarded(body: () -> Unit) {
        try {
            body()
        } catch (e: Throwable) {
            lines += "FAIL\tself-test phase $phase crashed\t$e"
            // Dropping the queue keeps later steps from running against a half-finished stage.
            steps.clear()
        }
    }

    /** Runs the queued steps one at a time; once the phase's own steps are done, the extra suites
     *  and registered extensions get their turn, then the results are written. */
    private fun next() {
        // In phase 3 the flag is set up front, so the extra suites and extensions are skipped.
        if (steps.isEmpty() && !extensionsRan && phase == 3) {
            extensionsRan = true
        }
        if (steps.isEmpty() && !extensionsRan) {
            extensionsRan = true
            // The extensions, each guarded on its own, so one crash does not stop the rest.
            val others = {
                extensions.forEach { ext -> guarded { ext(this) } }
            }
            val docs = docsDir ?: smokeDir.parentFile.parentFile
            guarded {
                // Each suite's run gets the next suite as its continuation. Each one is wrapped in
                // guarded, so a crash in one is recorded and the later suites still get their
                // turn.
                BlocksSelfTest(plugin, this).run {
                    guarded {
                        Round2SelfTest(plugin, this).run {
                            guarded {
                                GuiSelfTest(plugin, this).run {
                                    guarded {
                                        // The extensions are handed to the last suite as its
                                        // continuation.
                                        RoundThreeSelfTest(plugin, this, docs).run(others)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When the suites queued no steps, the extensions run right here.
            if (steps.isEmpty()) {
                others()
            }
        }
        // An empty queue here means every step and suite is done, so the results are written.
        val pair = steps.removeFirstOrNull()
        if (pair == null) {
            finish()
            return
        }
        val (ticks, body) = pair
        // The body runs after its delay on the main thread, and only then is the next step taken.
        // That is why delays add up instead of overlapping.
        plugin.server.scheduler.runTaskLater(plugin, Runnable {
            guarded(body)
            next()
        }, ticks)
    }

    private fun finish() {
        out.absoluteFile.parentFile.mkdirs()
        // The closing DONE row and final newline mark a complete result file. Bukkit.shutdown then
        // stops the server.
        out.writeText((lines + "DONE").joinToString("\n", postfix = "\n"))
        Bukkit.shutdown()
    }

    /** One poll of whenReady: checks again a tick later until ready or until max ticks went by. */
    internal fun whenReadyPoll(ready: () -> Boolean, waited: AtomicReference<Int?>, max: Int, body: (Int) -> Unit) {
        // Polls once per tick. With max 400, a condition that never holds gives up after 400 more
        // polls, and body gets 400.
        if (!ready() && waited.get()!! < max) {
            waited.set(waited.get()!! + 1)
            // The next poll goes to the front, so steps queued after it run only once the body has
            // run.
            steps.addFirst(1L to ReadyPoll(ready, waited, max, body, this))
            return
        }
        body(waited.get()!!)
    }

    // --- helpers for the scripted checks ----------------------------------------------------

    /** Collects every character of the component tree with the style it ends up shown in. */
    private fun styledCharsWalk(out: MutableList<Pair<Char, Style>>, node: Component, parent: Style) {
        // The child's own style wins, and the parent only fills what the child leaves unset. A
        // bold parent therefore makes a red child red and bold.
        val style = node.style().merge(parent, Style.Merge.Strategy.IF_ABSENT_ON_TARGET)
        if (node is TextComponent) {
            // Only text components give characters. Other components count only through their
            // children.
            node.content().forEach { out += it to style }
        }
        node.children().forEach { styledCharsWalk(out, it, style) }
    }

    /**
     * Records a problem when the MiniMessage text differs from what is expected. When a plain text
     * is given, it also parses the text, counts the case, and compares what is shown.
     */
    private fun formattingRun(problems: MutableList<String>, n: AtomicReference<Int?>, mm: MiniMessage, label: String,
                              minimessage: String, expectedMm: String, plainExpected: String?) {
        if (minimessage != expectedMm) {
            problems += "$label: got '$minimessage', expected '$expectedMm'"
        }
        if (plainExpected != null) {
            n.set(n.get()!! + 1)
            val shown = plain(mm.deserialize(minimessage))
            if (shown != plainExpected) {
                problems += "$label: shows '$shown', expected '$plainExpected'"
            }
        }
    }

    private fun waitsEdit(original: String, n: Int) {
        // Puts the version into the resume text, for example "Wait v2: resumed". A run still on an
        // older version can then be told apart by what it sends.
        waiter.writeText(original.replace("Wait: resumed", "Wait v$n: resumed"))
    }

    /** Takes the bars shown so far and empties the list. */
    private fun bazookaBars(bars: MutableList<String>): List<String> = bars.toList().also { bars.clear() }

    private fun bazookaLanding(landings: List<Triple<ProjectileTracker.Flight, Location, String>>,
                               f: ProjectileTracker.Flight?): Triple<ProjectileTracker.Flight, Location, String>? =
        landings.firstOrNull { it.first === f }

    private fun bazookaWhere(l: Location): String = "${l.blockX}, ${l.blockY}, ${l.blockZ}"

    /**
     * The number of entities the script currently has in the world.
     */
    private fun spawnCapsAlive(launches: String): Int = plugin.engine.entities.alive(launches)

    /** Fires the launch script under changed limits and returns the errors it raised. */
    private fun spawnCapsCapped(launches: String, change: (Limits) -> Limits, launch: Int): List<String> {
        val limits = plugin.engine.limits
        val before = records().size
        // The changed limits are in force only for the firing. finally puts the originals back
        // even if a fire throws.
        plugin.engine.limits = change(limits)
        try {
            repeat(launch) {
                fire(launches, "t_float")
            }
        } finally {
            plugin.engine.limits = limits
        }
        // Each new record becomes "CODE at block: message". Only records added during this call
        // count.
        return records().drop(before).map { "${it.code} at ${it.blockId}: ${it.message}" }
    }

    private fun explosionsPlaceBarrel(contents: List<Material>) {
        val block = world.getBlockAt(200, -60, 200)
        // Makes the block a barrel first, then fills slot i with one of material i through the
        // block state's inventory.
        block.type = Material.BARREL
        (block.state as Barrel).inventory.apply {
            contents.forEachIndexed { i, m -> setItem(i, ItemStack(m)) }
        }
    }

    private fun explosionsItems(spot: Location): List<Item> =
        world.getNearbyEntities(spot, 12.0, 12.0, 12.0).filterIsInstance<Item>()

    private fun explosionsClearItems(spot: Location) {
        explosionsItems(spot).forEach { it.remove() }
    }

    /** Takes what the joiner was told so far and empties the list. */
    private fun playersJoinerSaid(said: MutableList<String>): List<String> = said.toList().also { said.clear() }

    /**
     * A permission base whose op flag is fixed. setOp does nothing, so a test identity's op status
     * cannot change.
     */
    private fun commandsWho(op: Boolean): PermissibleBase = PermissibleBase(object : ServerOperator {
        override fun isOp(): Boolean = op

        override fun setOp(value: Boolean) {}
    })

    /** Types a command as the tester; returns the runs, the replies and whether the command was taken. */
    private fun commandsType(name: String, perm: PermissibleBase): Triple<List<Run>, List<String>, Boolean> {
        val replies = ArrayList<String>()
        var taken = false
        // Builds the typed command as TESTER with the given permissions. Replies are collected as
        // plain text, and the last lambda marks the command as taken.
        val fired = commandFired("/$name", TESTER, world.name, perm, { replies += plain(it) }) {
            taken = true
        }!!
        return Triple(plugin.dispatch("command", fired), replies, taken)
    }

    private fun bazookaLandedCheck(cow: AtomicReference<ProjectileTracker.Flight?>,
                                   landings: List<Triple<ProjectileTracker.Flight, Location, String>>): String? {
        val l = bazookaLanding(landings, cow.get()) ?: return "did not land within 100 ticks"
        detail = "landed after ${l.first.ticks} ticks (${l.third}) at ${bazookaWhere(l.second)}"
        return all(
            expect(global("launch_cow_landed"), NumberValue(1.0)),
            if (l.first.ticks < 200L) null else "took ${l.first.ticks} ticks",
            if (l.third != "timeout") null else "landed by timeout, not on the ground",
            expect((global("launch_cow_at", "location") as LocationValue?)?.world, world.name))
    }

    /**
     * With a drop limit of five, the barrel blast drops five items and records a single
     * DROP_LIMIT warning.
     */
    private fun explosionsAllowedCheck(limits: Limits, smoke: String, recordsBefore: Int, contents: List<Material>, spot: Location): String? {
        explosionsPlaceBarrel(contents)
        // A drop cap of 5 with 27 items in the barrel must let exactly 5 drop. The rest may add
        // only one DROP_LIMIT record, a WARNING that does not disable the script.
        plugin.engine.limits = limits.copy(itemDropsPerTick = 5, explosionsPerTick = 1)
        val run = try {
            fire(smoke, "t_break").first
        } finally {
            plugin.engine.limits = limits
        }

        val made = records().drop(recordsBefore)
        val drops = explosionsItems(spot).size
        detail = "$drops drops allowed; " +
            made.joinToString { "${it.code} ×${it.count}" }
        return all(
            expect(run.status, RunStatus.DONE),
            expect(drops, 5),
            expect(made.map { it.code }, listOf(ErrorCode.DROP_LIMIT)),
            expect(made.single().severity, Severity.WARNING),
            expect(plugin.engine.isDisabled(smoke), false), // a warning, not a hard stop
        )
    }

    /** The shell explodes where it landed, on the ground, without changing any block. */
    private fun bazookaBlocksCheck(cow: ProjectileTracker.Flight, explosions: List<Pair<LocationValue, *>>, before: List<Material>, landings: List<Triple<ProjectileTracker.Flight, Location, String>>): String? {
        val l = bazookaLanding(landings, cow) ?: return "no landing"
        val boom = explosions.singleOrNull() ?: return "expected one explosion, got $explosions"
        val changed = snapshot().zip(before).count { (a, b) -> a != b }
        detail = "explosion at ${boom.first.x.toInt()}, ${boom.first.y.toInt()}, ${boom.first.z.toInt()}; " +
            "$changed blocks changed"
        return all(
            expect(boom.second, true),
            if (l.second.distance(Location(world, boom.first.x, boom.first.y, boom.first.z)) < 0.01) null
            else "explosion is not where it landed",
            if (boom.first.y < -55.0) null else "exploded in the air (y ${boom.first.y}), so this proves nothing about blocks",
            expect(changed, 0),
        )
    }

    /**
     * Blowing up a full barrel breaks it and drops all of its contents, each dropped item is
     * counted in the tick's drop tally, and nothing is recorded as an error.
     */
    private fun explosionsCheck(limits: Limits, smoke: String, contents: List<Material>, recordsBefore: Int, spot: Location): String? {
        explosionsPlaceBarrel(contents)
        // All three entity caps are set to 2, far below the barrel's 27 items. This shows dropped
        // items are not counted against them.
        plugin.engine.limits = limits.copy(
            entitiesPerScript = 2, entitiesTotal = 2, spawnsPerTick = 2,
        )
        val run = try {
            fire(smoke, "t_break").first
        } finally {
            plugin.engine.limits = limits
        }

        val drops = explosionsItems(spot)
        // The drop tally for this tick must equal the item entities found, so every dropped item
        // is counted.
        val tally = plugin.engine.entities.dropsThisTick
        detail = "${drops.size} item entities, ${drops.map { it.itemStack.type }.distinct().size} " +
            "kinds; the barrel is ${world.getBlockAt(200, -60, 200).type}"
        return all(
            expect(run.status, RunStatus.DONE),
            expect(world.getBlockAt(200, -60, 200).type, Material.AIR), // the block still went
            if (drops.size >= contents.size) null else "only ${drops.size} items dropped, the barrel alone holds ${contents.size}",
            expect(tally, drops.size),
            expect(records().size, recordsBefore),
            expect(plugin.engine.isDisabled(smoke), false),
            expect(plugin.engine.entities.alive(smoke) to plugin.engine.entities.total, 0 to 0),
        )
    }

    /** Runs once the waiting run has resumed: checks what it saw, then lets the joiner quit. */
    private fun playersCheck(loads: Ref.IntRef, waiting: Ref.ObjectRef<Run?>, said: MutableList<String>, waited: Int) {
        check("players: the waiting run resumed and saw the write made during the load") {
            detail = "resumed ${waited + 1} ticks after the load was let go"
            all(
                expect(waiting.element?.status, RunStatus.DONE),
                expect(playersJoinerSaid(said), listOf("● Coins: 11")),
            )
        }
        loads.element = plugin.saved.loadsStarted

        plugin.playerQuit(JOINER.uuid)
    }

    companion object {
        /**
         * Suites registered from elsewhere run after the built-in ones. Because the list copies on
         * write, registering while next iterates does not disturb that iteration.
         */
        val extensions = CopyOnWriteArrayList<(SelfTestHooks) -> Unit>()
        /**
         * Fixed identities, so saved values written in phase 1 can be found again after the
         * restart in phase 2.
         */
        val TESTER = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-000000000001"), "selftest")
        val OFFLINE = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-000000000002"), "selftest-offline")
        val JOINER = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-000000000003"), "selftest-joiner")

        /** Schedules the self-test phase named by the `servereditor.selftest` property, if it is set. */
        fun startIfRequested(plugin: ServerEditorPlugin) {
            // With no phase property, or a value that is not an integer, no self test is created.
            val phase = System.getProperty("servereditor.selftest")?.toIntOrNull() ?: return
            val test = SelfTest(
                plugin,
                phase,
                File(System.getProperty("servereditor.selftest.out")),
                File(System.getProperty("servereditor.selftest.smoke")),
                System.getProperty("servereditor.selftest.registry") == "load",
                System.getProperty("servereditor.selftest.docs")?.let { File(it) },
                System.getProperty("servereditor.selftest.registries.update") == "true",
            )
            plugin.logger.info("Self-test phase $phase will run once the server has started")
            // runTask runs on a later server tick, once the server is up, so worlds and the plugin
            // are ready when run starts.
            plugin.server.scheduler.runTask(plugin, Runnable { test.run() })
        }
    }
}
