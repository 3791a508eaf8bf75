/*
 * Builds every chat and console message of /servereditor as Adventure Components, from plain data
 * handed in by the caller: load results, runs, errors, holograms, link state, money, regions and
 * wand selections. Messages share one look. Most start with PREFIX, each line is joined from
 * coloured parts, details sit in hover text, and clicks fill the chat prompt with the next
 * command. The wide flag selects full text with issue codes; otherwise fit cuts text to about
 * CHAT_WIDTH characters. The object keeps no changing state, so its functions can be called in any
 * order.
 */
package dev.servereditor.paper

import dev.servereditor.engine.DisabledScript
import dev.servereditor.engine.ErrorRecord
import dev.servereditor.engine.HologramSpec
import dev.servereditor.engine.Limits
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Region
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.Selection
import dev.servereditor.engine.StoredVar
import dev.servereditor.graph.Issue
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.Severity
import dev.servereditor.protocol.client.LinkOutcome
import dev.servereditor.protocol.client.LinkStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.SortedMap
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.Component.text
import net.kyori.adventure.text.Component.textOfChildren
import net.kyori.adventure.text.JoinConfiguration
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.TextColor

/**
 * The brand name that PREFIX puts in front of prefixed messages.
 */
const val BRAND = "Cube Code"

// Every chat and console message of the /servereditor command.
object Messages {

    // The accent colour: commands, section names.
    private val ACCENT = TextColor.color(0xA0D4FF)

    // Status colours, and three levels of text: MAIN for what to read, MUTED
    // for detail, FAINT for the least important part.
    private val GOOD  = TextColor.color(0x85EA8E)
    private val BAD   = TextColor.color(0xFFB8B0)
    /**
     * WARN also marks repeat counts, older script versions and limits at 80% or more.
     */
    private val WARN  = TextColor.color(0xFFD166)
    private val MAIN  = TextColor.color(0xFFFFFF)
    private val MUTED = TextColor.color(0xD4D4D4)
    private val FAINT = TextColor.color(0xC2CBD6)

    // Marks at the start of a script's line.
    private const val LOADED = "✔"
    private const val FAILED = "✘"
    private const val UNCHANGED = "•"
    private const val WARNING = "⚠"

    // A script that is turned off.
    private const val OFF = "⏸"

    // How many load warnings of one script are listed in chat; the rest are counted.
    private const val MAX_WARNING_LINES = 3

    // Characters that fit on one chat line.
    private const val CHAT_WIDTH = 55

    // How many lines of a parse error's detail a hover shows.
    private const val HOVER_DETAIL_LINES = 12

    /**
     * Built once and shared. prefixed puts it in front of a message's parts.
     */
    private val PREFIX = Component.text(BRAND, ACCENT)
        .append(Component.text(" › ", FAINT))

    /**
     * Formats epoch milliseconds as a 24-hour time, without a date, in the server's default time
     * zone.
     */
    private val TIME =
        DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

    /**
     * The quoted part name, shared by the runs() texts.
     */
    private const val IF_CANCELED = "“If this run is canceled”"

    /**
     * textOfChildren joins the parts with no separator, so every space must already be inside the
     * parts' own text.
     */
    private fun line(vararg parts: Component): Component = textOfChildren(*parts)

    private fun prefixed(vararg parts: Component): Component =
        line(PREFIX, *parts)

    /**
     * Puts each part on its own line. Used for multi-line hover texts.
     */
    private fun lines(parts: List<Component>): Component =
        Component.join(JoinConfiguration.newlines(), parts)

    // Shortens s to room characters (never fewer than 12), ending with an ellipsis.
    private fun fit(s: String, room: Int): String {
        // Any room below 12 is raised to 12, so even a zero or negative room leaves a readable
        // start. Example: room 5 and a 20-character s give the first 11 characters, trimmed, plus
        // "…".
        val cap = maxOf(room, 12)
        return if (s.length <= cap) s else s.take(cap - 1).trimEnd() + "…"
    }

    // 0 runs, 1 run, 2 runs.
    private fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"
    private fun runCount(n: Int) = plural(n, "run")

    // Shows the usage; a click fills the prompt with the command up to its
    // first argument.
    private fun usage(syntax: String, fill: String = syntax.substringBefore('<').substringBefore('[').trimEnd() + " ") =
        prefixed(text("✘ Usage: ", BAD), text(syntax, ACCENT))
            .clickEvent(ClickEvent.suggestCommand(fill))

    // Every subcommand with the hover text that explains it.
    private val COMMANDS: List<Pair<String, String>> = listOf(
        "reload" to "Load every changed script from plugins/server-editor/scripts.\n" +
            "Runs already going finish on their old version.\n" +
            "A script that fails to load keeps its last good version live.",
        "reload cancel" to "Reload, and cancel every run still on an older\n" +
            "version. Each canceled run does its “If this run is canceled” part.",
        "runs" to "Runs that are waiting, per script and version,\n" +
            "and how much of its limit each script uses.",
        "errors" to "Scripts that did not load, and recent errors while\n" +
            "scripts ran, newest first. Repeats show as ×count.\n" +
            "Hover a line for the whole error.",
        "wand" to "Gives you the selection wand. Left click a block\n" +
            "for corner 1, right click for corner 2. Particles show\n" +
            "the box. Then save it with /servereditor region save.",
        "region <save|list|delete> [name]" to "Regions are boxes scripts refer to by name.\n" +
            "save <name>: save your wand selection.\n" +
            "list: every region and the scripts using it.\n" +
            "delete <name>: remove one.",
        "holograms" to "The leaderboard holograms scripts made: which block,\n" +
            "which variable, how many lines, how often they refresh\n" +
            "and where they float.",
        "enable <script>" to "Turn a script back on after Cube Code turned it off\n" +
            "for hitting its limits too often. Changing the script\n" +
            "(Apply, or edit the file and reload) turns it on too.",
        "resetvar <scope> <name>" to "Delete a saved variable, so a script can use its name\n" +
            "for another kind of value (a number, a text…).\n" +
            "Scope: player or global. Then run /servereditor reload.",
        "money <player> [give|take|set <amount>]" to "Show or change a player's money (built-in money,\n" +
            "or Vault's when it is used). take is all or nothing.\n" +
            "Works for players who are offline too.",
        "link <code>" to "Link this server to Cube Code with the link code\n" +
            "the editor shows under Link a server.\n" +
            "A code works once and expires in a few minutes.",
        "unlink" to "Unlink this server from Cube Code: the editor can no\n" +
            "longer reach it until you link it again.",
        "status" to "Whether this server is linked and connected to\n" +
            "Cube Code right now, and the last connection error.",
        "debug <on|off>" to "Extra lines in the console while on: actions\n" +
            "skipped for players who are offline, each step of\n" +
            "opening a menu, menu windows closing. Off after a restart.",
    )

    /**
     * ON marks active entries (connected link, holograms, regions). NOT marks every other link
     * state.
     */
    private const val ON = "●"
    private const val NOT = "○"

    /**
     * Starts with two spaces so it sits indented under the heading line. Shared by linkOff and
     * linkStatus.
     */
    private val SET_RELAY_URL =
        "  Set link.relay-url in plugins/server-editor/config.yml (the address of your connection service, the relay), then restart the server."

    /**
     * An optional line about the unknown command comes first, then the heading, one line per
     * COMMANDS entry and the footer.
     */
    fun help(unknown: String? = null): List<Component> = buildList {
        if (unknown != null) {
            add(
                prefixed(
                    text("✘ “$unknown” is not a command", BAD),
                    text(" · pick one below", MUTED),
                )
            )
        }
        add(prefixed(text("Commands", MAIN)))
        for ((syntax, about) in COMMANDS) {
            // The click cuts the syntax at the first '<'. "region <save|list|delete> [name]" fills
            // "/servereditor region ", and "reload cancel" fills the whole "/servereditor reload
            // cancel ".
            add(
                line(text("  /servereditor ", MUTED), text(syntax, ACCENT))
                    .hoverEvent(HoverEvent.showText(text(about, MAIN)))
                    .clickEvent(
                        ClickEvent.suggestCommand(
                            "/servereditor " + syntax.substringBefore('<').trimEnd() + " ",
                        )
                    )
            )
        }
        add(line(text("  Hover for details, click to fill in.", FAINT)))
    }

    // One line per script, then a summary, then how to turn turned-off scripts back on.
    fun reload(
        results: List<LoadResult>, running: Int,
        wide: Boolean, live: List<Run>, canceled: List<Run>,
        disabled: Map<String, DisabledScript> = emptyMap(),
        reenabled: Set<String> = emptySet(),
    ): List<Component> {
        // Each result gives one head line, with its turned-off or turned-back-on note and its runs
        // note. Changed scripts that loaded add their warning lines under it.
        val lines = results.flatMap { r ->
            val head: Component = if (!r.ok) loadFailure(r, wide)
            else if (r.changed) line(
                text("$LOADED ", GOOD), text(r.id, MAIN),
                text(" v${r.current!!.version}", MUTED), text(" loaded", GOOD),
            )
            else line(
                text("$UNCHANGED ", MUTED), text(r.id, MAIN),
                text(" v${r.current?.version}", MUTED), text(" unchanged", FAINT),
            )
            // The turned-off note wins over "turned back on" when an id is in both.
            val state: Component =
                if (disabled.containsKey(r.id)) disabledNote(disabled.getValue(r.id))
                else if (r.id in reenabled) text(" · turned back on", GOOD)
                else Component.empty()
            // Adds the counts of runs of this script that are on some other version than the
            // current one.
            val note = runsNote(r.id, r.current?.version, live, canceled)
            listOf(head.append(state).append(note)) +
                if (r.ok && r.changed) warnings(r, wide) else emptyList()
        }
        // Failures and turned-off scripts are counted only among the results given, so turned-off
        // scripts outside this reload are not in the summary.
        val failed = results.count { !it.ok }
        val disabledCount = results.count { it.id in disabled }
        // The hint only covers turned-off scripts that are among the results.
        val offered = enableHint(results.map { it.id }.filter { it in disabled })
        // The summary and the optional enable hint always come after all script lines.
        return lines +
            listOf(summary(running, failed, canceled.size, disabledCount)) +
            listOfNotNull(offered)
    }

    // Names the script when there is only one, the command's syntax when there
    // are several; null when there is none.
    private fun enableHint(ids: List<String>): Component? = when (ids.distinct().size) {
        // Counts distinct ids. For example, ["a", "a"] still names "a", while ["a", "b"] gives the
        // general syntax.
        0 -> null
        1 -> line(
            text("  Run ", MUTED), text("/servereditor enable " + ids.first(), ACCENT),
            text(" to turn it back on.", MUTED),
        ).clickEvent(ClickEvent.suggestCommand("/servereditor enable " + ids.first()))
        else -> line(
            text("  Run ", MUTED),
            text("/servereditor enable <script>", ACCENT),
            text(" to turn one back on.", MUTED),
        ).clickEvent(ClickEvent.suggestCommand("/servereditor enable "))
    }

    /**
     * A short red tag. The hover gives the details, and a click fills the enable command for that
     * script.
     */
    private fun disabledNote(d: DisabledScript): Component =
        text(" · turned off", BAD)
            .hoverEvent(HoverEvent.showText(lines(disabledHover(d))))
            .clickEvent(ClickEvent.suggestCommand("/servereditor enable " + d.scriptId))

    private fun disabledHover(d: DisabledScript): List<TextComponent> {
        // Empty when the last limit hit has no block id, so the "Last:" line then shows only the
        // code.
        val at = d.lastHit.blockId?.let { " at block $it" } ?: ""
        return listOf(
            text("${d.scriptId} is turned off", BAD),
            text(
                "It hit its limits ${d.hits} times in ${d.windowSeconds} seconds (v${d.version}).",
                MAIN,
            ),
            text("Last: ${d.lastHit.code}$at", MUTED),
            text(d.lastHit.message, MUTED),
            text("Its “When…” blocks do nothing until you run", FAINT),
            text("/servereditor enable ${d.scriptId} (click), or fix it and Apply.", FAINT),
            text("at ${TIME.format(Instant.ofEpochMilli(d.timeMillis))}", FAINT),
        )
    }

    /**
     * Gives an empty line when no run qualifies. When current is null, every run of the script
     * counts. Example: current 3 with live runs on v1, v1 and v2 gives " · 2 runs still on v1 · 1
     * run still on v2", in ascending version order.
     */
    private fun runsNote(id: String, current: Int?, live: List<Run>, canceled: List<Run>): Component {
        // Runs of this script not on its current version, counted per version.
        fun byVersion(runs: List<Run>): SortedMap<Int, Int> =
            runs.filter { it.script.id == id && (current == null || it.version != current) }
                .groupingBy { it.version }.eachCount().toSortedMap()

        return line(
            *(byVersion(live).map { (v, n) ->
                text(" · ${runCount(n)} still on v$v", WARN)
            } +
                byVersion(canceled).map { (v, n) ->
                    text(" · ${runCount(n)} on v$v canceled", MUTED)
                }).toTypedArray()
        )
    }

    private fun warnings(r: LoadResult, wide: Boolean): List<Component> {
        // Only WARNING issues are shown here. Errors go through loadFailure instead.
        val all = r.issues.filter { it.severity == Severity.WARNING }
        val first = all.take(MAX_WARNING_LINES).map { w ->
            val at = w.blockId?.let { "$it: " } ?: ""
            // Chat room is CHAT_WIDTH minus the four-character "  ⚠ " lead and the block prefix.
            // Example: the prefix "b12: " leaves 55 − 4 − 5 = 46.
            val msg = if (wide) "${w.message} (${w.code})"
                else fit(w.message, CHAT_WIDTH - 4 - at.length)
            line(text("  ⚠ ", WARN), text(at, MAIN), text(msg, MUTED))
                .hoverEvent(HoverEvent.showText(lines(issueLines(w))))
        }
        // Only the first few go to chat; the rest are counted.
        val more = if (all.size > MAX_WARNING_LINES) listOf(
            text("  … ${plural(all.size - MAX_WARNING_LINES, "more warning")} (the editor's Problems tab lists them all)", FAINT),
        ) else emptyList()
        return first + more
    }

    /**
     * Example: 3 running and 1 failed give "3 scripts live, 1 did not load". The live count is
     * green only when above 0, and zero counts add nothing.
     */
    private fun summary(running: Int, failed: Int, canceled: Int, disabled: Int): Component =
        prefixed(
            text("${plural(running, "script")} live", if (running > 0) GOOD else MUTED),
            if (failed > 0) line(text(", ", FAINT), text("$failed did not load", BAD)) else Component.empty(),
            if (disabled > 0) line(text(", ", FAINT), text("$disabled turned off", BAD)) else Component.empty(),
            if (canceled > 0) line(text(", ", FAINT), text("${runCount(canceled)} canceled", MUTED)) else Component.empty(),
        )

    // Waiting runs grouped per script and version, then turned-off scripts
    // without runs, the enable hint and the canceled runs still to clean up.
    fun runs(
        live: List<Run>, now: Long, current: (String) -> Int?,
        disabled: Map<String, DisabledScript> = emptyMap(),
        cleanups: Int = 0, limits: Limits? = null,
    ): List<Component> {
        // The line about runs waiting to do their cancel part appears only when cleanups is above
        // 0. It always comes last.
        val queued = if (cleanups > 0) listOf(
            line(
                text("$UNCHANGED ", MUTED),
                text("${plural(cleanups, "canceled run")} waiting to do $IF_CANCELED", WARN),
            ).hoverEvent(HoverEvent.showText(text(
                "Many runs were canceled at once: their $IF_CANCELED\nparts run a few at a time, over the next ticks.",
                MAIN,
            )))
        ) else emptyList()
        // Turned-off scripts that no group below shows.
        val idle = disabled.values.filter { d -> live.none { it.script.id == d.scriptId } }.map { d ->
            line(text("$OFF ", BAD), text(d.scriptId, MAIN), text(" v${d.version}", MUTED), disabledNote(d))
        }
        // Lists every turned-off script, not only the ones in idle.
        val hint = listOfNotNull(enableHint(disabled.keys.toList()))
        // With no live runs, the green check is used only when nothing else follows. Otherwise the
        // heading is plain, so it does not look like all is well.
        if (live.isEmpty()) {
            val head = if (idle.isEmpty() && queued.isEmpty()) text("$LOADED No runs waiting", GOOD)
                else text("No runs waiting", MAIN)
            return listOf(prefixed(head)) + idle + hint + queued
        }
        // By script, newest version first.
        val groups = live.groupBy { it.script.id to it.version }.entries
            .sortedWith(compareBy({ it.key.first }, { -it.key.second }))
        // A heading, then one line per (script, version) group, then idle, the hint and the queued
        // line.
        return listOf(prefixed(text("Runs", MAIN), text(" · waiting, per script", FAINT))) +
            groups.map { (key, runs) ->
                val (id, version) = key
                // A busy run is counted only as busy. Paused leaves out busy runs and runs waiting
                // for something, and loading counts every run that is waiting for something.
                val yielded = runs.count { it.yielded }
                val paused = runs.filter { it.status == RunStatus.PAUSED && it.waitingFor == null && !it.yielded }
                val loading = runs.count { it.waitingFor != null }
                // What is left after the other three counts. Example: 10 runs with 2 busy, 3
                // paused and 1 loading give 4 waiting.
                val pending = runs.size - paused.size - loading - yielded
                // If current returns null for the id, every version counts as older.
                val old = version != current(id)
                val counts = listOfNotNull(
                    paused.size.takeIf { it > 0 }?.let { "$it paused" },
                    yielded.takeIf { it > 0 }?.let { "$it busy" },
                    loading.takeIf { it > 0 }?.let { "$it loading" },
                    pending.takeIf { it > 0 }?.let { "$it waiting" },
                )
                // All versions of the script together, because the limits apply per script and per
                // player across versions.
                val ofScript = live.filter { it.script.id == id }
                val hover = listOfNotNull(
                    text("$id v$version", MAIN),
                    text(if (old) "An older version: these runs finish on v$version." else "The current version.", MUTED),
                    paused.minOfOrNull { it.resumeAt }?.let {
                        // The difference is divided by 20 to give seconds, with Locale.ROOT
                        // keeping a dot as the decimal mark. Example: resumeAt 50 above now shows
                        // "2.5 seconds".
                        text("The next one goes on in ${"%.1f".format(Locale.ROOT, (it - now) / 20.0)} seconds", MAIN)
                    },
                    limits?.let {
                        // The limit lines appear only when limits were given.
                        text("Runs of $id waiting, all versions: ${ofScript.size} of ${it.liveRunsPerScript} allowed", MAIN)
                    },
                    limits?.let { perPlayer(ofScript, it.liveRunsPerPlayer) },
                    text(
                        "Paused: in a Wait block.\nBusy: the server had a lot to do this tick;\nit goes on next tick.\n" +
                            "Loading: waiting for a player's saved values.\n" +
                            "Waiting: a “Later…” part (like “Later, when it\nlands”) waiting for that to happen.",
                        FAINT,
                    ),
                )
                // Counts with a zero are left out of the joined list, so a group can show only
                // "waiting".
                line(
                    text("$UNCHANGED ", MUTED), text(id, MAIN), text(" v$version", MUTED),
                    text(" · ${counts.joinToString(", ")}", MUTED),
                    limits?.let {
                        // Shown as used/allowed, for example " · 8/10", coloured by capColor.
                        text(" · ${ofScript.size}/${it.liveRunsPerScript}", capColor(ofScript.size, it.liveRunsPerScript))
                    } ?: Component.empty(),
                    if (old) text(" · older version", WARN) else Component.empty(),
                    disabled[id]?.let(::disabledNote) ?: Component.empty(),
                ).hoverEvent(HoverEvent.showText(lines(hover)))
            } + idle + hint + queued
    }

    // Red at the limit, amber from 80% of it.
    private fun capColor(used: Int, cap: Int): TextColor = when {
        // Uses whole numbers only. With cap 10, 10 or more is red, 8 is amber because 40 >= 40,
        // and 7 is muted because 35 < 40.
        used >= cap -> BAD
        used * 5 >= cap * 4 -> WARN
        else -> MUTED
    }

    // Runs per player, the five with the most first; null when no run has a player.
    private fun perPlayer(runs: List<Run>, cap: Int): Component? {
        // Only runs whose provided "player" is a PlayerValue count; other runs are skipped.
        val names = runs.mapNotNull { (it.provided["player"] as? PlayerValue)?.name }
        // Each name is counted once per run, so the result maps a name to its number of runs.
        val byName = NameGrouping(names).eachCount()
        if (byName.isEmpty()) return null
        // Largest count first, with ties broken by name. At most five are named and the rest are
        // counted, giving for example "A 3, B 1 … +2 more".
        val top = byName.entries.sortedWith(compareBy({ -it.value }, { it.key })).take(5)
        val more = byName.size - top.size
        return text(
            "Per player ($cap allowed each): " + top.joinToString(", ") { "${it.key} ${it.value}" } +
                if (more > 0) " … +$more more" else "",
            MUTED,
        )
    }

    // One line per script that did not load; the hover has every error. Wide
    // (console) lists all errors on the line.
    fun loadFailure(r: LoadResult, wide: Boolean): Component {
        // The caller must pass a result with at least one ERROR issue, because first() below
        // throws on an empty list.
        val errors = r.issues.filter { it.severity == Severity.ERROR }
        val parse = errors.first().code == IssueCode.PARSE_ERROR
        // A parse error puts only a space after the file name. Other errors put ": ".
        val file = "${r.id}.json" + if (parse) " " else ": "
        // Wide lists every error message and says which version is still live. Chat shows the
        // first message with "(+n more)", cut to the room left after the file name and the
        // two-character mark. Example: "shop.json: " leaves 55 − 11 − 2 = 42.
        val reason = if (wide) {
            errors.joinToString("; ") { it.message } +
                (r.current?.let { " (v${it.version} is still live)" } ?: "")
        } else {
            fit(errors.first().message + if (errors.size > 1) " (+${errors.size - 1} more)" else "", CHAT_WIDTH - file.length - 2)
        }
        // The parse detail goes into the hover only: its non-blank lines, at most
        // HOVER_DETAIL_LINES of them.
        val detail = r.parseDetail
            ?.lines()?.filter(String::isNotBlank)?.take(HOVER_DETAIL_LINES)
            ?.map { text(it, FAINT) } ?: emptyList()
        // The hover lists every error, then the parse detail, then whether a last good version is
        // still live and how to fix it.
        val hover =
            listOf(text("${r.id}.json did not load", BAD)) +
                errors.flatMap(::issueLines) +
                detail +
                listOf(
                    text(r.current?.let { "Its last good version, v${it.version}, is still live." } ?: "It is not live.", MUTED),
                    text("Fix it in the editor and Apply, or fix the file and reload.", MUTED),
                )
        return line(
            text("$FAILED ", BAD),
            text(file, MAIN),
            text(reason, MUTED),
        ).hoverEvent(HoverEvent.showText(lines(hover)))
    }

    private fun issueLines(i: Issue): List<Component> {
        // Only the fields the issue has, joined with " · ": the code name first, then "block …",
        // "input …" and "part …".
        val where = listOfNotNull(
            i.code.name,
            i.blockId?.let { "block $it" },
            i.input?.let { "input $it" },
            i.slot?.let { "part $it" },
        ).joinToString(" · ")
        return listOf(
            text(where, MUTED),
            text(i.message, MAIN),
        )
    }

    // Turned-off scripts, scripts that did not load and errors while running.
    fun errors(
        failures: List<LoadResult>, runtime: List<ErrorRecord>,
        older: Int, wide: Boolean, disabled: List<DisabledScript> = emptyList(),
    ): List<Component> {
        // With nothing in any of the three lists, one green line replaces the whole report.
        if (failures.isEmpty() && runtime.isEmpty() && disabled.isEmpty())
            return listOf(prefixed(text("✔ No errors", GOOD)))
        // Sections follow in a fixed order: turned off, did not load, while running. Each heading
        // appears only when its list is not empty.
        val out = mutableListOf(prefixed(text("Errors", MAIN), text(" · newest first", FAINT)))
        if (disabled.isNotEmpty()) {
            out.add(text("Turned off", ACCENT))
            for (d in disabled) {
                out.add(
                    line(
                        text("$OFF ", BAD), text(d.scriptId, MAIN),
                        text(" v${d.version}", MUTED),
                        text(": ", FAINT),
                        text("hit its limits ${d.hits} times in ${d.windowSeconds} s", MUTED),
                    ).hoverEvent(HoverEvent.showText(lines(disabledHover(d))))
                        .clickEvent(ClickEvent.suggestCommand("/servereditor enable ${d.scriptId}"))
                )
            }
            // The enable hint comes right after the turned-off entries.
            enableHint(disabled.map { it.scriptId })?.let(out::add)
        }
        if (failures.isNotEmpty()) {
            out.add(text("Did not load", ACCENT))
            for (f in failures) out.add(loadFailure(f, wide))
        }
        if (runtime.isNotEmpty()) {
            out.add(text("While running", ACCENT))
            for (e in runtime) out.add(runtimeError(e, wide))
            // older is shown only under the running-errors section, and only when above 0.
            if (older > 0) out.add(text("… ${plural(older, "older error")}", FAINT))
        }
        return out
    }

    fun runtimeError(e: ErrorRecord, wide: Boolean): Component {
        // The block id, version and repeat count take room from the message. Example: "door", " v2
        // · b7" and " ×3" leave 55 − 4 − 4 − 8 − 3 = 36 characters.
        val at = e.blockId?.let { " · $it" } ?: ""
        val v = " v${e.version}$at"
        val n = if (e.count > 1) " ×${e.count}" else ""
        val msg = if (wide) "${e.message} (${e.code})"
            else fit(e.message, CHAT_WIDTH - 4 - e.scriptId.length - v.length - n.length)
        // Warnings get the warning mark instead of the failure mark.
        val warning = e.severity == Severity.WARNING
        return line(
            text(if (warning) "$WARNING " else "$FAILED ", if (warning) WARN else BAD),
            text(e.scriptId, MAIN),
            text(v, MUTED),
            text(": ", FAINT),
            text(msg, MUTED),
            text(n, WARN),
        ).hoverEvent(
            HoverEvent.showText(
                lines(
                    listOf(
                        text("${e.scriptId} v${e.version}", MAIN),
                        text(
                            e.code.name + if (e.count > 1) " · ${e.count} times" else "",
                            if (warning) WARN else BAD,
                        ),
                        text(listOfNotNull(e.blockId?.let { "block $it" }, e.input?.let { "input $it" }).joinToString(" · "), MUTED),
                        text(e.message, MAIN),
                        // A repeated error shows its first and its last time.
                        if (e.count > 1) {
                            text(
                                "first at ${TIME.format(Instant.ofEpochMilli(e.time))}, last at " +
                                    TIME.format(Instant.ofEpochMilli(e.lastTime)),
                                FAINT,
                            )
                        } else {
                            text(
                                "at ${TIME.format(Instant.ofEpochMilli(e.time))}",
                                FAINT,
                            )
                        },
                    )
                )
            )
        )
    }

    // An error for the console: in full when repeats is 0, otherwise a short
    // line saying how often it came again.
    fun consoleError(e: ErrorRecord, repeats: Int): Component {
        // With repeats at 0, the full wide line is used. Otherwise a short line follows. Example:
        // repeats 4 and count 9 read "… again, 4 more times (×9 in all)".
        if (repeats == 0) return runtimeError(e, wide = true)
        val warning = e.severity == Severity.WARNING
        val at = e.blockId?.let { " · $it" } ?: ""
        return line(
            text(if (warning) "$WARNING " else "$FAILED ", if (warning) WARN else BAD),
            text(e.scriptId, MAIN),
            text(" v${e.version}$at", MUTED),
            text(": ", FAINT),
            text("${e.code} again, ${plural(repeats, "more time")}", MUTED),
            text(" (×${e.count} in all)", WARN),
        )
    }

    /**
     * The "on" text points to the off command, and the "off" text to the on command.
     */
    fun debugMode(on: Boolean): Component =
        if (on) prefixed(
            text("Debug mode on", WARN),
            text(" · details go to the console; /servereditor debug off", MUTED),
        )
        else prefixed(
            text("Debug mode off", MAIN),
            text(" · /servereditor debug on to see skipped actions in the console", MUTED),
        )

    /**
     * usage fills the prompt up to the first '<' or '[', here "/servereditor debug ".
     */
    fun debugUsage(): Component = usage("/servereditor debug <on|off>")

    fun enableUsage(): Component = usage("/servereditor enable <script>")

    fun enableDone(id: String): Component =
        prefixed(text("✔ $id is on again", GOOD), text(" · its “When…” blocks work again", MUTED))

    /**
     * With loaded true, the script exists but is not turned off. With false, no script has that
     * id.
     */
    fun enableNotDisabled(id: String, loaded: Boolean): Component =
        if (loaded) prefixed(text("$id is already on", MUTED))
        else prefixed(text("✘ No script called “$id”", BAD), text(" · press Tab to pick one", MUTED))

    /**
     * With no holograms, only a hint line is returned. Otherwise a count heading is followed by
     * one line per hologram.
     */
    fun holograms(all: List<HologramSpec>): List<Component> {
        // A coordinate without decimals.
        fun n(d: Double) = "%.0f".format(Locale.ROOT, d)

        // The hover shows the world and the coordinates rounded to whole numbers by n.
        if (all.isEmpty()) return listOf(
            prefixed(
                text("No leaderboard holograms yet", MAIN),
                text(" · add a “Leaderboard hologram” block to a script", MUTED),
            )
        )
        // refreshTicks is divided by 20 in whole numbers: 30 ticks show "every 1 s", and 10 ticks
        // show "every 0 s".
        return listOf(prefixed(text(plural(all.size, "leaderboard hologram"), MAIN))) +
            all.map { h ->
                line(
                    text("$ON ", GOOD), text(h.scriptId, MAIN),
                    text(" › ", FAINT), text(h.blockId, MUTED),
                    text(" · top ${h.count} by ${h.variable} · every ${h.refreshTicks / 20} s", MUTED),
                ).hoverEvent(HoverEvent.showText(
                    text("${h.world} ${n(h.x)} ${n(h.y)} ${n(h.z)}\nkey ${h.key}", MAIN)
                ))
            }
    }

    /**
     * Has no PREFIX. Only the mark and the command are set apart.
     */
    fun noPermission(command: String): Component =
        line(text("✘ ", BAD), text("You don't have permission to use ", MUTED), text("/$command", MAIN))

    // A script command that is turned off; admins also get the way to turn it back on.
    fun commandDisabled(command: String, scripts: List<String> = emptyList(), admin: Boolean = false): List<Component> {
        // A player who is not an admin is asked to tell an admin and gets no second line.
        val first = line(
            text("$OFF ", WARN),
            text("/$command", MAIN), text(" is turned off right now", MUTED),
            if (admin) Component.empty() else text(". Please tell a server admin.", MUTED),
        )
        // An admin gets the enable hint for the scripts. If scripts is empty, a general enable
        // line is used instead.
        val second: Component? = when {
            admin -> enableHint(scripts)
                ?: line(text("  Run ", MUTED), text("/servereditor enable <script>", ACCENT), text(" to turn it back on.", MUTED))
                    .clickEvent(ClickEvent.suggestCommand("/servereditor enable "))
            else -> null
        }
        return listOfNotNull(first, second)
    }

    /**
     * Two lines in one component, split by Component.newline.
     */
    fun linkOff(): Component =
        prefixed(text("✘ Linking is off on this server", BAD)).append(Component.newline())
            .append(text(SET_RELAY_URL, MUTED))

    /**
     * Usage line, then where the code comes from.
     */
    fun linkUsage(): List<Component> = listOf(
        usage("/servereditor link <code>"),
        line(text("  The editor shows a link code under Link a server.", MUTED)),
    )

    /**
     * The relay address appears only in the hover.
     */
    fun linkStarted(relay: String): Component =
        prefixed(text("Linking…", MUTED)).hoverEvent(HoverEvent.showText(text("Connecting to $relay", MAIN)))

    /**
     * One case per outcome kind. Only Failed and LocalOnly carry a reason, shown in a hover.
     */
    fun linkOutcome(o: LinkOutcome): List<Component> = when (o) {
        is LinkOutcome.Paired -> listOf(
            prefixed(
                text("✔ Linked", GOOD),
                text(" · the editor can reach this server now", MUTED),
            ).hoverEvent(HoverEvent.showText(text("Server id ${o.serverId}.\nIts link key is kept in plugins/server-editor/link-token.json:\nkeep that file private.", MAIN)))
        )
        is LinkOutcome.Failed -> {
            // why is the short reason and next is the next step, which may be empty.
            val (why, next) = linkFailure(o)
            // A short reason goes on the first line; a longer one gets its own line.
            val inline = why.length <= 29
            val lead = text("✘ Not linked", BAD)
            val head = if (inline) prefixed(lead, text(": ", FAINT), text(why, MUTED))
                else prefixed(lead)
            val reason = if (inline) null
                else line(text("  ${why.replaceFirstChar(Char::uppercase).removeSuffix(".")}.", MUTED))
            // An empty next step, as for CANCELED, adds no line.
            val nextLine = if (next.isEmpty()) null else line(text("  $next", MUTED))
            // The hover has the reason as it was given.
            listOf(head.hoverEvent(HoverEvent.showText(text(o.reason, MAIN)))) + listOfNotNull(reason, nextLine)
        }
        LinkOutcome.AlreadyLinked -> listOf(
            prefixed(text("Already linked", WARN), text(" · run ", MUTED), text("/servereditor unlink", ACCENT), text(" first", MUTED))
                .clickEvent(ClickEvent.suggestCommand("/servereditor unlink"))
        )
        LinkOutcome.Off -> listOf(linkOff())
        LinkOutcome.NotLinked -> listOf(
            prefixed(text("This server is not linked", MUTED), text(" · ", FAINT), text("/servereditor link <code>", ACCENT))
                .clickEvent(ClickEvent.suggestCommand("/servereditor link "))
        )
        LinkOutcome.Revoked -> listOf(
            prefixed(text("✔ Unlinked", GOOD), text(" · the editor can no longer reach this server", MUTED))
        )
        is LinkOutcome.LocalOnly -> listOf(
            prefixed(text("✔ Unlinked here", GOOD), text(" · this server forgot its link key", MUTED)),
            line(
                text("  ⚠ ", WARN),
                text("Cube Code was not reached: unlink this server in the editor too.", MUTED),
            ).hoverEvent(HoverEvent.showText(text(o.reason, MAIN))),
        )
    }

    // Why linking failed, and what to do next (empty when there is nothing to do).
    private fun linkFailure(o: LinkOutcome.Failed): Pair<String, String> = when (o.why) {
        LinkOutcome.Failed.Why.CODE_REFUSED -> {
            // The detail that came back is shown, unless it is empty or says the code expired.
            val said = o.detail.orEmpty()
            if (said.isNotBlank() && !said.contains("expired")) {
                // Example: the detail "bad code." becomes "Bad code." with no next step, because
                // it contains "code". Any other detail gets the new-code advice.
                said.replaceFirstChar(Char::uppercase).removeSuffix(".") + "." to
                    if ("code" in said) "" else "Then get a new link code in the editor and try again."
            } else {
                "that link code is wrong, used or expired" to "Get a new link code in the editor and try again."
            }
        }
        LinkOutcome.Failed.Why.NOT_A_CODE -> "that is not a link code" to "Copy the link code the editor shows under Link a server."
        LinkOutcome.Failed.Why.UNREACHABLE -> "Cube Code could not be reached" to "Check this server's internet connection, then try again."
        LinkOutcome.Failed.Why.BUSY -> "a link or unlink is still going on" to "Wait a moment, then try again."
        LinkOutcome.Failed.Why.CANCELED -> "/servereditor unlink canceled it" to ""
        // The outcome's own reason text is used as the short reason.
        LinkOutcome.Failed.Why.OTHER -> o.reason to "Get a new link code in the editor and try again."
    }

    fun linkStatus(s: LinkStatus?, wide: Boolean = false): List<Component> {
        // && binds tighter than ||. So a null status, or OFF with no last error, gives the plain
        // off lines; OFF with an error goes on to the full report.
        if (s == null || s.state == LinkStatus.State.OFF && s.lastError == null) {
            return listOf(
                prefixed(text("Link", MAIN), text(" · ", FAINT), text("$NOT off", MUTED)),
                line(text(SET_RELAY_URL, MUTED)),
            )
        }
        val (mood, colour) = when (s.state) {
            LinkStatus.State.CONNECTED -> "$ON connected" to GOOD
            LinkStatus.State.CONNECTING -> "$NOT connecting…" to WARN
            LinkStatus.State.PAIRING -> "$NOT linking…" to WARN
            LinkStatus.State.UNLINKING -> "$NOT unlinking…" to WARN
            // Rounds up to whole seconds and never goes below 0. Example: 1500 ms left gives (1500
            // + 999) / 1000 = 2 s; an attempt time already passed gives 0.
            LinkStatus.State.WAITING -> {
                // Seconds until the next attempt, rounded up.
                val eta = s.nextAttemptAt?.let { " · trying again in ${((it - System.currentTimeMillis()) + 999).let { ms -> maxOf(0L, ms / 1000) }} s" } ?: ""
                "$NOT not connected$eta" to BAD
            }
            LinkStatus.State.UNLINKED -> "$NOT not linked" to MUTED
            LinkStatus.State.OFF -> "$NOT off" to BAD
        }
        val out = mutableListOf(
            prefixed(text("Link", MAIN), text(" · ", FAINT), text(mood, colour)),
        )
        // Shown only when a relay is set.
        s.relay?.let { out.add(line(text("  Connects to: ", MUTED), text(it, MAIN))) }
        // The server id line also appears when connected without an id, and then shows "?".
        if (s.serverId != null || s.state == LinkStatus.State.CONNECTED)
            out.add(
                line(
                    text("  Server id: ", MUTED), text(s.serverId ?: "?", MAIN),
                    text(" · since ${TIME.format(Instant.ofEpochMilli(s.since))}", FAINT),
                )
            )
        // Only the not-linked state gets the clickable link command.
        if (s.state == LinkStatus.State.UNLINKED)
            out.add(
                line(text("  Link it: ", MUTED), text("/servereditor link <code>", ACCENT))
                    .clickEvent(ClickEvent.suggestCommand("/servereditor link "))
            )
        s.lastError?.let { msg ->
            val at = s.lastErrorAt?.let { " · ${TIME.format(Instant.ofEpochMilli(it))}" } ?: ""
            // The chat text is cut to the room left after the label and the time. The hover always
            // holds the whole message.
            val body = if (wide) msg else fit(msg, CHAT_WIDTH - 15 - at.length)
            out.add(
                line(text("  Last error: ", MUTED), text(body, WARN), text(at, FAINT))
                    .hoverEvent(HoverEvent.showText(text(msg, MAIN)))
            )
        }
        return out
    }

    /**
     * The click fills "/servereditor resetvar ".
     */
    fun resetUsage(): Component = usage("/servereditor resetvar <player|global> <name>")

    fun resetNothing(scope: String, name: String): Component =
        prefixed(text("Nothing is saved for $scope variable “$name”", MUTED), text(" · press Tab to see the names", FAINT))

    /**
     * Example: 1 entry gives "(1 value)", and 3 give "(3 values)". The hover tells which type the
     * variable had.
     */
    fun resetDone(scope: String, name: String, removed: StoredVar): List<Component> = listOf(
        prefixed(
            text("✔ Deleted $scope variable “$name”", GOOD),
            text(" (${removed.entries} ${if (removed.entries == 1) "value" else "values"})", MUTED),
        ).hoverEvent(HoverEvent.showText(text("It was saved as ${removed.type}.", MAIN))),
        line(text("  Run ", MUTED), text("/servereditor reload", ACCENT), text(" so scripts that could not load try again.", MUTED))
            .clickEvent(ClickEvent.suggestCommand("/servereditor reload")),
    )

    /**
     * The click fills "/servereditor money ".
     */
    fun moneyUsage(): Component = usage("/servereditor money <player> [give|take|set <amount>]", "/servereditor money ")

    fun moneyUnknownPlayer(name: String): Component =
        prefixed(text("✘ No player called “$name” has joined this server", BAD))

    fun moneyUnavailable(why: String): Component =
        prefixed(text("✘ Money does not work right now: ", BAD), text(why, MUTED))

    fun moneyRefused(why: String): Component =
        prefixed(text("✘ Not changed: ", BAD), text(why, MUTED))

    /**
     * Two known provider ids get fixed labels. Any other id is shown as given, followed by
     * "money".
     */
    fun moneyBalance(player: String, balance: String, currency: String, provider: String): Component =
        prefixed(
            text("$player has ", MAIN), text("$balance $currency", ACCENT),
            text(" · " + when (provider) {
                "internal" -> "built-in money"
                "vault" -> "Vault money"
                else -> "$provider money"
            }, FAINT),
        )

    fun playersOnly(): Component =
        prefixed(text("✘ Only a player can do that", BAD), text(" · run it in the game, not the console", MUTED))

    /**
     * The third line appears only when the inventory was full.
     */
    fun wandGiven(inventoryFull: Boolean): List<Component> = listOfNotNull(
        prefixed(
            text("✔ Selection wand", GOOD),
            text(" · left click = corner 1, right click = corner 2", MUTED),
        ),
        line(text("  Then ", MUTED), text("/servereditor region save <name>", ACCENT))
            .clickEvent(ClickEvent.suggestCommand("/servereditor region save ")),
        if (inventoryFull) line(text("  ⚠ ", WARN), text("Your inventory is full, so the wand dropped at your feet.", MUTED)) else null,
    )

    /**
     * which is 1 or 2. The box line needs both corners of the selection.
     */
    fun cornerSet(which: Int, corner: Selection.Corner, selection: Selection, droppedOther: Boolean): List<Component> {
        val a = selection.first
        val b = selection.second
        val first = prefixed(
            text("✔ Corner $which", GOOD),
            text(" · ${at(corner)}", MAIN),
            text(" in ${corner.world}", MUTED),
        )
        // Added when setting this corner cleared a corner in another world.
        val second = if (droppedOther) line(
            text("  ⚠ ", WARN),
            text("The other corner was in another world and was cleared: a region lives in one world.", MUTED),
        ) else null
        val third = if (a != null && b != null) {
            // Region.of builds the box from the two corners, and the shown size and volume come
            // from it.
            val r = Region.of("selection", a.world, a.x, a.y, a.z, b.x, b.y, b.z)
            line(
                text("  Box: ", MUTED),
                text(size(r.sizeX, r.sizeY, r.sizeZ), MAIN),
                text(" · ${r.volume} blocks · ", FAINT),
                text("/servereditor region save <name>", ACCENT),
            ).clickEvent(ClickEvent.suggestCommand("/servereditor region save "))
        } else {
            // 3 − which names the missing corner: 1 asks for corner 2, and 2 asks for corner 1.
            line(text("  Now set corner ${3 - which} with the other mouse button.", MUTED))
        }
        return listOfNotNull(first, second, third)
    }

    /**
     * The click on the second line fills the wand command.
     */
    fun regionUsage(): List<Component> = listOf(
        usage("/servereditor region <save|list|delete> [name]", "/servereditor region "),
        line(text("  Get the wand with ", MUTED), text("/servereditor wand", ACCENT), text(", click two corners, then save.", MUTED))
            .clickEvent(ClickEvent.suggestCommand("/servereditor wand")),
    )

    /**
     * The typed name is cut by fit to 20 characters, so a long input cannot stretch the line.
     */
    fun regionBadName(typed: String): Component =
        prefixed(text("✘ Region names may only use a-z 0-9 _ -", BAD), text(" · up to 32 characters, not “${fit(typed, 20)}”", MUTED))

    /**
     * A null selection reads as no corner set. Otherwise the text names corner 1 when first is set
     * and corner 2 when it is not.
     */
    fun regionNeedsSelection(selection: Selection?): List<Component> {
        val first = prefixed(
            text("✘ Select both corners first", BAD),
            text(if (selection?.first == null && selection?.second == null) " · you have not set any" else " · only corner ${if (selection?.first != null) 1 else 2} is set", MUTED),
        )
        return listOf(
            first,
            line(text("  ", MUTED), text("/servereditor wand", ACCENT), text(": left click = corner 1, right click = corner 2.", MUTED)).clickEvent(ClickEvent.suggestCommand("/servereditor wand")),
        )
    }

    /**
     * The word is "replaced" when an older region of that name existed.
     */
    fun regionSaved(r: Region, replaced: Region?, waiting: List<String>): List<Component> {
        val first = prefixed(
            text("✔ Region ${r.name}", GOOD),
            text(if (replaced == null) " saved" else " replaced", GOOD),
            text(" · ${size(r.sizeX, r.sizeY, r.sizeZ)} in ${r.world}", MUTED),
        ).hoverEvent(HoverEvent.showText(
            text("From ${r.minX}, ${r.minY}, ${r.minZ}\nto ${r.maxX}, ${r.maxY}, ${r.maxZ}\n${r.volume} blocks", MAIN)
        ))
        // Names the scripts that were waiting for this region, with "was" or "were" by count, and
        // offers reload.
        val second = if (waiting.isNotEmpty()) line(
            text("  ⚠ ", WARN),
            text("${waiting.joinToString(", ")} ${if (waiting.size == 1) "was" else "were"} waiting for it. Run ", MUTED),
            text("/servereditor reload", ACCENT),
        ).clickEvent(ClickEvent.suggestCommand("/servereditor reload")) else null
        return listOfNotNull(first, second)
    }

    /**
     * Each line's click fills the delete command with that region's name.
     */
    fun regionList(regions: List<Region>, usedBy: Map<String, List<String>>): List<Component> {
        if (regions.isEmpty()) return listOf(
            prefixed(text("No regions yet", MAIN), text(" · make one with ", MUTED), text("/servereditor wand", ACCENT))
                .clickEvent(ClickEvent.suggestCommand("/servereditor wand"))
        )
        return listOf(prefixed(text(plural(regions.size, "region"), MAIN), text(" · click one to delete it", FAINT))) +
            regions.map { r ->
                val users = usedBy[r.name].orEmpty()
                line(
                    text("$ON ", GOOD), text(r.name, MAIN),
                    text(" · ${size(r.sizeX, r.sizeY, r.sizeZ)} in ${r.world}", MUTED),
                    text(if (users.isEmpty()) " · unused" else " · used by ${plural(users.size, "script")}", FAINT),
                ).hoverEvent(HoverEvent.showText(
                    text(
                        "From ${r.minX}, ${r.minY}, ${r.minZ}\nto ${r.maxX}, ${r.maxY}, ${r.maxZ}\n${r.volume} blocks" +
                            (if (users.isEmpty()) "" else "\nUsed by ${users.joinToString(", ")}") +
                            "\nClick to fill in the delete command.",
                        MAIN,
                    )
                )).clickEvent(ClickEvent.suggestCommand("/servereditor region delete ${r.name}"))
            }
    }

    /**
     * The typed name is cut by fit to 24 characters. The known names are listed in full.
     */
    fun regionMissing(typed: String, known: List<String>): List<Component> =
        listOf(
            prefixed(text("✘ No region called “${fit(typed, 24)}”", BAD)),
            line(
                text(
                    if (known.isEmpty()) "  There are no regions yet: make one with /servereditor wand."
                    else "  Regions: ${known.joinToString(", ")}",
                    MUTED,
                )
            ),
        )

    /**
     * The second line appears only when scripts still use the region, with "uses" or "use" by
     * count.
     */
    fun regionDeleted(r: Region, usedBy: List<String>): List<Component> {
        val first = prefixed(
            text("✔ Region ${r.name} deleted", GOOD),
            text(" · ${size(r.sizeX, r.sizeY, r.sizeZ)} in ${r.world}", MUTED),
        )
        val second = if (usedBy.isNotEmpty()) line(
            text("  ⚠ ", WARN),
            text("${usedBy.joinToString(", ")} still ${if (usedBy.size == 1) "uses" else "use"} it, and will stop with an error until you save it again.", MUTED),
        ) else null
        return listOfNotNull(first, second)
    }

    /**
     * Formats as "x × y × z", as in "3 × 4 × 5".
     */
    private fun size(x: Int, y: Int, z: Int) = "$x × $y × $z"
    private fun at(c: Selection.Corner) = "${c.x}, ${c.y}, ${c.z}"
}
