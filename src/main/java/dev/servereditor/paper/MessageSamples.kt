/*
 * Builds a fixed catalogue of labelled message samples and checks them against a color palette and
 * a naming rule. all() assembles shared fixtures (a player, scripts, runs, issues, error records,
 * link statuses, selections and regions), passes them to Messages calls and pairs each result with
 * a label. problems() uses walk() to go through every Component tree, including hover text and
 * children. It returns one line for each color outside Palette.ALL and for each text that still
 * contains server-editor once the Palette.KEEPS_NAME strings are removed. Only nextAttemptAt reads
 * the clock; every other input is a constant.
 */
package dev.servereditor.paper

import dev.servereditor.engine.DisabledScript
import dev.servereditor.engine.ErrorCode
import dev.servereditor.engine.ErrorRecord
import dev.servereditor.engine.HologramSpec
import dev.servereditor.engine.Limits
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.LoadedScript
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Region
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.RuntimeError
import dev.servereditor.engine.Selection
import dev.servereditor.engine.StoredVar
import dev.servereditor.graph.BlockRegistry
import dev.servereditor.graph.Issue
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.Script
import dev.servereditor.graph.Severity
import dev.servereditor.graph.TypeRef
import dev.servereditor.protocol.client.LinkOutcome
import dev.servereditor.protocol.client.LinkStatus
import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent

/**
 * Builds one sample of every kind of message the plugin shows, and checks
 * samples against the palette and the name rule.
 */
internal object MessageSamples {

    /**
     * A fixed time value shared by error records, disabled-script records and link statuses, so
     * that every sample showing one of these times shows the same one.
     */
    private const val now = 1762171216000L

    /**
     * The one player used by every sample run: it is bound as "player" in each run and becomes
     * waitingFor when a run is built with loading = true.
     */
    private val steve = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-0000000000aa"), "Steve")

    /**
     * Each sample script has an empty block list, so only its id and the version given here set it
     * apart.
     */
    private fun script(id: String, version: Int): LoadedScript =
        LoadedScript(Script(format = 1, id = id, version = 1), version, BlockRegistry(emptyList()))

    /**
     * Defaults give a paused run that has not yielded and is not waiting, so each sample passes
     * only the flag it shows.
     */
    private fun run(
        id: Long,
        s: LoadedScript,
        status: RunStatus = RunStatus.PAUSED,
        yielded: Boolean = false,
        loading: Boolean = false,
    ): Run = Run(id, s, linkedMapOf(), mapOf("player" to steve), "world").apply {
        // These fields are set after construction, so they are mutable on Run; resumeAt is the
        // same 40 for every sample run.
        this.status = status
        this.yielded = yielded
        if (loading) waitingFor = steve.uuid
        this.resumeAt = 40
    }

    /**
     * A reusable warning: the shop load result copies it with other block ids, giving four
     * warnings that differ only in blockId.
     */
    private val warning = Issue(
        severity = Severity.WARNING,
        code = IssueCode.LONG_WAIT,
        message = "this Wait is 2 hours long; runs waiting this long are canceled by a restart",
        blockId = "b4",
    )
    /**
     * Unlike the warning, this issue names an input as well as a block, so messages that print the
     * input are covered.
     */
    private val error = Issue(
        severity = Severity.ERROR,
        code = IssueCode.UNKNOWN_VARIABLE,
        message = "there is no variable 'coins' in this script; add it under Variables",
        blockId = "b2",
        input = "amount",
    )

    /**
     * The runtime error kept inside the disabled record below.
     */
    private val hit = RuntimeError(
        code = ErrorCode.LOOP_LIMIT,
        scriptId = "cow-bazooka",
        version = 3,
        blockId = "b7",
        input = null,
        message = "a loop ran its body 1000 times in one go; it was stopped",
    )

    /**
     * One record shared by the reload, runs and errors samples, so all three show the same
     * turned-off script.
     */
    private val disabled = DisabledScript("cow-bazooka", 3, 400L, now, 5, 60L, hit)

    /**
     * Severity drives the code and the message: WARNING gives ENTITY_LIMIT with the entity text,
     * and anything else gives RUNTIME with the player-left text; lastTime is always 9000 after
     * time.
     */
    private fun record(severity: Severity, count: Int) = ErrorRecord(
        id = 7,
        time = now,
        lastTime = now + 9000,
        severity = severity,
        code = if (severity == Severity.WARNING) ErrorCode.ENTITY_LIMIT else ErrorCode.RUNTIME,
        scriptId = "welcome",
        version = 2,
        blockId = "b3",
        input = "player",
        message = if (severity == Severity.WARNING) {
            "this script already has 200 entities; no more were spawned"
        } else {
            "the player left before the message was sent"
        },
        count = count,
    )

    /**
     * serverId is filled only for CONNECTED or WAITING, lastErrorAt only when an error is given,
     * and nextAttemptAt only for WAITING, set 5000 ms after the current clock.
     */
    private fun status(state: LinkStatus.State, error: String? = null) = LinkStatus(
        state = state,
        relay = "wss://relay.example/link",
        serverId = "srv_8f2k".takeIf { state == LinkStatus.State.CONNECTED || state == LinkStatus.State.WAITING },
        lastError = error,
        lastErrorAt = now.takeIf { error != null },
        now,
        nextAttemptAt = (System.currentTimeMillis() + 5_000).takeIf { state == LinkStatus.State.WAITING },
    )

    /**
     * The refusal text goes both into the failure message and into the last argument.
     */
    private fun refused(said: String) =
        LinkOutcome.Failed("link code refused: $said", LinkOutcome.Failed.Why.CODE_REFUSED, said)

    /**
     * Each pair is a label and the lines one Messages call produced; problems() puts the label at
     * the start of every line it reports.
     */
    fun all(): List<Pair<String, List<Component>>> {
        val bazooka = script("cow-bazooka", 3)
        val shop = script("shop", 5)
        val welcome = script("welcome", 2)
        // Run 1 uses shop version 4, and the rest use version 5. Runs 3, 4 and 5 each show one
        // state: yielded, waiting on a player and READY.
        val running = listOf(
            run(1, script("shop", 4)),
            run(2, shop),
            run(3, shop, yielded = true),
            run(4, shop, loading = true),
            run(5, shop, RunStatus.READY),
        )

        // Covers a load with four warnings, clean loads, a load with errors and no script
        // (broken), and a parse error that carries an extra raw-text argument.
        val loaded = listOf(
            LoadResult("shop", listOf(warning, warning.copy(blockId = "b5"), warning.copy(blockId = "b6"), warning.copy(blockId = "b8")), shop, true),
            LoadResult("welcome", emptyList(), welcome, false),
            LoadResult("cow-bazooka", emptyList(), bazooka, true),
            LoadResult("broken", listOf(error, error.copy(blockId = "b3")), null, true),
            LoadResult(
                "bad-json",
                listOf(Issue(Severity.ERROR, IssueCode.PARSE_ERROR, "line 12, col 5: unexpected '}'")),
                welcome,
                true,
                "Unexpected JSON token at offset 230\nJSON input: ...\"next\": }",
            ),
        )

        // Both corners are set, and they match the bounds of the spawn region below.
        val twoCorners = Selection(); twoCorners[1] = Selection.Corner("world", -10, 64, -10); twoCorners[2] = Selection.Corner("world", 10, 70, 10)
        // Only corner 1 is set, so this selection stands for a half-finished wand selection.
        val half = Selection().apply { this[1] = Selection.Corner("world", 1, 64, 1) }
        val spawn = Region.of("spawn", "world", -10, 64, -10, 10, 70, 10)
        val arena = Region.of("arena", "world", 100, 60, 100, 140, 80, 140)

        return buildList {
            add("help" to Messages.help())
            add("help (unknown command)" to Messages.help("relaod"))
            // The second run list holds one run on an older welcome version; the map and the set
            // pass the disabled record and the shop id.
            add("reload" to Messages.reload(loaded, 3, false, running, listOf(run(9, script("welcome", 1))), mapOf("cow-bazooka" to disabled), setOf("shop")))
            // take(4) drops the bad-json result, so this call gets the first four load results.
            add("reload (console)" to Messages.reload(loaded.take(4), 3, true, emptyList(), emptyList()))
            add("reload (nothing running)" to Messages.reload(emptyList(), 0, false, emptyList(), emptyList()))
            // The lambda gives 5 for shop and null for any other script id.
            add("runs" to Messages.runs(running, 0, { if (it == "shop") 5 else null }, mapOf("cow-bazooka" to disabled), 2, Limits()))
            // All five sample runs belong to shop, so with liveRunsPerScript = 5 the count equals
            // the limit.
            add("runs (full cap)" to Messages.runs(running, 0, { 5 }, limits = Limits(liveRunsPerScript = 5)))
            add("runs (none)" to Messages.runs(emptyList(), 0, { null }))
            add("runs (none, one turned off)" to Messages.runs(emptyList(), 0, { null }, mapOf("cow-bazooka" to disabled)))
            // filterNot keeps only the load results whose ok is false. The two records give one
            // error with count 37 and one warning with count 1.
            add("errors" to Messages.errors(loaded.filterNot { it.ok }, listOf(record(Severity.ERROR, 37), record(Severity.WARNING, 1)), 4, false, listOf(disabled)))
            add("errors (none)" to Messages.errors(emptyList(), emptyList(), 0, false))
            add("console error (new)" to listOf(Messages.consoleError(record(Severity.ERROR, 1), 0)))
            // A count of 40 and a second argument of 12, compared with 1 and 0 in the sample
            // above.
            add("console error (repeats)" to listOf(Messages.consoleError(record(Severity.WARNING, 40), 12)))
            add("debug" to listOf(Messages.debugMode(true), Messages.debugMode(false), Messages.debugUsage()))
            // shpo is a misspelled id passed with false, next to the real id shop passed with
            // true.
            add("enable" to listOf(Messages.enableUsage(), Messages.enableDone("cow-bazooka"), Messages.enableNotDisabled("shop", true), Messages.enableNotDisabled("shpo", false)))
            add(
                "holograms" to Messages.holograms(
                    listOf(
                        HologramSpec(
                            variable = "kills",
                            blockId = "b_board",
                            scriptId = "kills",
                            world = "world",
                            x = 10.5,
                            y = 72.0,
                            z = -3.5,
                            title = "Top killers",
                            count = 10,
                            refreshTicks = 200,
                            lineFormat = "{rank}. {player}: {value}",
                        ),
                    ),
                ),
            )
            add("holograms (none)" to Messages.holograms(emptyList()))
            // noPermission returns a single Component, so it is wrapped in a list before the list
            // from commandDisabled is appended.
            add("script command (players)" to (listOf(Messages.noPermission("bazooka")) + Messages.commandDisabled("bazooka", listOf("cow-bazooka"))))
            add("script command turned off (admin)" to Messages.commandDisabled("bazooka", listOf("cow-bazooka"), admin = true))
            add("link off" to listOf(Messages.linkOff()))
            add("link usage" to Messages.linkUsage())
            add("link started" to listOf(Messages.linkStarted("wss://relay.example/link")))
            add("link linked" to Messages.linkOutcome(LinkOutcome.Paired("srv_8f2k")))
            add(
                "link failed" to (
                    Messages.linkOutcome(refused("this link code is wrong, already used or expired; get a new code in the editor")) +
                        Messages.linkOutcome(LinkOutcome.Failed("could not reach Cube Code (Connection refused)", LinkOutcome.Failed.Why.UNREACHABLE))
                    ),
            )
            // The plan-limit case reuses refused(), so it also carries CODE_REFUSED.
            add("link failed (plan limit)" to Messages.linkOutcome(refused("this account already has the 1 server its plan allows, so this server was not linked; unlink a server in the editor, then get a new link code")))
            add("link already linked" to Messages.linkOutcome(LinkOutcome.AlreadyLinked))
            add("link off (outcome)" to Messages.linkOutcome(LinkOutcome.Off))
            add("unlink (not linked)" to Messages.linkOutcome(LinkOutcome.NotLinked))
            add("unlink" to Messages.linkOutcome(LinkOutcome.Revoked))
            add("unlink (here only)" to Messages.linkOutcome(LinkOutcome.LocalOnly("Cube Code did not answer within 15 seconds")))
            add("status (off)" to Messages.linkStatus(null))
            add("status (connected)" to Messages.linkStatus(status(LinkStatus.State.CONNECTED)))
            add("status (not connected)" to Messages.linkStatus(status(LinkStatus.State.WAITING, "could not reach Cube Code (Connection refused)")))
            add("status (not linked, link key refused)" to Messages.linkStatus(status(LinkStatus.State.UNLINKED, "link key refused (was this server unlinked in the editor?); run /servereditor link <code> to link it again")))
            add("status (not linked)" to Messages.linkStatus(status(LinkStatus.State.UNLINKED)))
            // States with their own samples are filtered out, and take(1) keeps only the first
            // line for each remaining state. Only OFF gets an error text.
            add(
                "status (other states)" to LinkStatus.State.entries
                    .filterNot { it in setOf(LinkStatus.State.CONNECTED, LinkStatus.State.WAITING, LinkStatus.State.UNLINKED) }
                    .flatMap { Messages.linkStatus(status(it, error = "link.relay-url must start with wss://".takeIf { _ -> it == LinkStatus.State.OFF })).take(1) },
            )
            // resetDone returns a list, while the usage and nothing-to-reset lines are single
            // Components.
            add("resetvar" to (listOf(Messages.resetUsage(), Messages.resetNothing("player", "coins")) + Messages.resetDone("global", "jackpot", StoredVar(TypeRef.parse("number"), 1))))
            add(
                "money" to listOf(
                    Messages.moneyUsage(),
                    Messages.moneyUnknownPlayer("Stev"),
                    Messages.moneyUnavailable("config.yml says economy mode vault, and Vault or an economy plugin is not running. Install both, or set economy.mode to auto, then restart."),
                    Messages.moneyRefused("Steve has less than 50; nothing was taken"),
                    Messages.moneyBalance("Steve", "120", "coins", "internal"),
                    Messages.moneyBalance("Alex", "3.5", "dollars", "vault"),
                ),
            )
            add("players only" to listOf(Messages.playersOnly()))
            add("wand" to Messages.wandGiven(true))
            // The !! holds because half has corner 1 set; twoCorners below has corner 2 set for
            // the second call.
            add("wand corner (one set)" to Messages.cornerSet(1, half.first!!, half, false))
            add("wand corner (both set)" to Messages.cornerSet(2, twoCorners.second!!, twoCorners, true))
            add("region usage" to Messages.regionUsage())
            // Needs-selection is shown twice: with only one corner set and with no selection at
            // all.
            add("region errors" to (listOf(Messages.regionBadName("Bad Name!")) + Messages.regionNeedsSelection(half) + Messages.regionNeedsSelection(null)))
            // Called once with null and an empty list, and once with spawn and one name in the
            // list.
            add(
                "region saved" to (
                    Messages.regionSaved(spawn, null, emptyList()) +
                        Messages.regionSaved(spawn, spawn, listOf("pvp-zone"))
                    ),
            )
            add(
                "region list" to Messages.regionList(
                    listOf(spawn, arena),
                    mapOf("spawn" to listOf("pvp-zone", "welcome")),
                ),
            )
            add("region list (none)" to Messages.regionList(emptyList(), emptyMap()))
            // A misspelled name with two candidates, then the real name with an empty candidate
            // list.
            add("region missing" to (Messages.regionMissing("spwan", listOf("spawn", "arena")) + Messages.regionMissing("spawn", emptyList())))
            add("region deleted" to Messages.regionDeleted(spawn, listOf("pvp-zone")))
        }
    }

    /**
     * Pre-order, depth-first walk: the component is visited first, then the text of its hover
     * event, then each child in order. A hover value that is not a Component is skipped by the
     * safe cast.
     */
    fun walk(c: Component, visit: (Component) -> Unit) {
        visit(c)
        (c.hoverEvent()?.value() as? Component)?.let { walk(it, visit) }
        c.children().forEach { walk(it, visit) }
    }

    /**
     * Everything in [samples] that breaks a rule: a color the palette does
     * not know, or text that says server-editor outside the parts listed in
     * [Palette.KEEPS_NAME]. Empty is the pass condition.
     */
    fun problems(samples: List<Pair<String, List<Component>>>): List<String> {
        // A set of the palette's values so that each color check is a single lookup.
        val palette = Palette.ALL.toSet()
        val problems = mutableListOf<String>()
        samples.forEach { (name, lines) ->
            lines.forEach { line ->
                walk(line) { c ->
                    c.color()?.let { color ->
                        if (color.value() !in palette) {
                            // A problem is added for each offending component, so one message can
                            // add several lines.
                            problems += "$name: color ${color.asHexString()} is not in the palette"
                        }
                    }
                    // Non-text components give an empty string and so can never break the name
                    // rule.
                    val text = (c as? TextComponent)?.content().orEmpty()
                    // Every allowed phrase is removed before the search. Text made only of
                    // KEEPS_NAME entries passes, but any other occurrence of server-editor is
                    // reported.
                    if (Palette.KEEPS_NAME.fold(text) { s, keep -> s.replace(keep, "") }.contains("server-editor")) {
                        problems += "$name: \"$text\" says server-editor"
                    }
                }
            }
        }
        // An empty list means every sample passed both checks.
        return problems
    }
}
