package dev.servereditor.engine

import dev.servereditor.graph.Block
import dev.servereditor.graph.BlockDef
import dev.servereditor.graph.InputDef
import dev.servereditor.graph.Menu
import dev.servereditor.graph.Placeholders
import dev.servereditor.graph.SlotDef
import dev.servereditor.graph.SlotMode
import dev.servereditor.graph.TextPart
import dev.servereditor.graph.Trigger
import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.Value
import dev.servereditor.graph.ValueType
import dev.servereditor.graph.VarRef
import dev.servereditor.graph.VarScope
import dev.servereditor.graph.VariableDecl
import java.util.PriorityQueue
import java.util.UUID
import kotlin.random.Random

import java.util.Locale

const val MENU_CLICK = "menu_click"
const val MENU_CHANGED = "<#d4d4d4>This menu was closed because its script changed: open it again to see the new one."
const val MENU_DISABLED = "<#d4d4d4>This menu was closed because its script was turned off. Please tell a server admin."

/**
 * The longest wait a block may ask for; longer waits are cut to this.
 */
private const val MAX_WAIT_TICKS = Int.MAX_VALUE.toLong()
private const val ERROR_FLUSH_TICKS = 20L
private const val COOLDOWN_SWEEP_TICKS = 1200L

/**
 * Message saying that [n] of [what] from this script are already waiting.
 */
fun alreadyWaiting(n: Int, what: String): String =
    if (n == 1) "1 $what of this script is already waiting"
    else "$n ${what}s of this script are already waiting"

/** Quoted "Later, ..." label for a slot, with the first letter of its name lowered. */
fun laterPart(slot: SlotDef): String {
    val name = slot.name
    // Only the first character is lowered: "Kill Zone" becomes "kill Zone". An empty name stays
    // empty.
    val lowered = if (name.isEmpty()) name else name[0].toString().lowercase() + name.substring(1)
    return "“Later, $lowered”"
}

/**
 * Runs scripts — up to a given number of blocks each [tick] — within their
 * limits: If interrupted cleanups, deferred parts, script disabling, and
 * player-data loading that never blocks the server.
 */
class Engine(
    private val executors: BlockExecutors,
    private val saved: SavedVariables,
    val platform: Platform,
    /** Replaceable at runtime. */
    var limits: Limits,
    /** Wall clock in millis. */
    private val clock: () -> Long = MillisClock,
    private val random: Random = Random.Default,
    val regions: RegionBook = RegionBook(),
) {
    /**
     * Built from the limits held at construction, so a later [limits] replacement does not change
     * its settings.
     */
    val errors = ErrorLog(
        limits.errorBuffer,
        limits.errorMergeMillis,
        limits.consoleErrorsPerMinute,
        PlatformConsole(platform),
        clock,
    )

    /** Told about every runtime failure caused by a script hitting one of its limits. */
    var onLimitHit: (RuntimeError) -> Unit = {}

    /** Told when a script is turned off ([disable]). */
    var onDisabled: (DisabledScript) -> Unit = {}

    val leaderboards = Leaderboards(saved) { platform.holograms }

    val cooldowns = Cooldowns()

    /** The open menus; [menuClick] is how a click reaches a script. */
    internal val menus = Menus { platform.menus }

    val money = Money(saved) { platform.economy }

    /** Entities spawned by scripts, by script — see [EntityLedger]. */
    val entities = EntityLedger()

    /**
     * Counts ticks from 0. The first [tick] makes it 1.
     */
    var now = 0L
        private set
    /** Blocks executed since the last [tick]; the budget is spent across runs. */
    private var tickInstructions = 0

    private var nextRunId = 1L
    /**
     * Script id -> deferred parts handed out and not yet started or dropped. Raised in
     * [BlockContext.defer] and lowered in [release].
     */
    private val pendingDeferred = HashMap<String, Int>()

    /**
     * Every live run — asleep, deferred, or waiting on a player's saved
     * values — counted by script and by player.
     */
    private val live = LiveRuns()

    /** Per script: explosions caused this tick. */
    private val explosionsThisTick = HashMap<String, Int>()

    /**
     * Ordered by resume tick, then by id. Ids only grow, so runs due on the same tick resume in
     * creation order.
     */
    private val paused = PriorityQueue(compareBy<Run>({ it.resumeAt }, { it.id }))

    /** Runs waiting for a player's saved values to load, in arrival order,
     *  resumed from [tick]. */
    private val loading = LinkedHashMap<UUID, MutableList<Run>>()
    private val pending = LinkedHashSet<DeferredRun>()

    private val versions = HashMap<String, Int>()

    /** Canceled or aborted runs whose If interrupted chain has yet to run;
     *  drained within its own per-tick budget. */
    private val cleanups = ArrayDeque<Run>()
    private var cleanupInstructions = 0
    /**
     * Guards [drainCleanups] against re-entry. A cleanup that aborts calls it again from inside
     * the loop.
     */
    private var draining = false
    /** Set by [shutdown]: a run waiting for saved values then aborts instead
     *  of waiting. */
    private var shuttingDown = false

    // --- turning a script off when it will not stop failing -------------

    /** Recent limit hits per script, counted toward turning it off. */
    private val hits = LimitHits()

    /** Script id -> why it was turned off. */
    private val disabled = LinkedHashMap<String, DisabledScript>()

    /** The run whose block is executing right now. Set around every block,
     *  so an entity spawn can be charged to the script that asked for it,
     *  and a limit can name the block that was executing at the time. */
    private var executing: Pair<Run, String>? = null

    private val actions = SlotActionRunner(this)

    /** Each player's last menu click, for the debounce. */
    private val lastMenuClick = HashMap<UUID, MenuClickMark>()

    /** What the server should say for the last click handled. */
    var lastAction: ActionOutcome = ActionOutcome.NOTHING
        private set

    /** Runs one tick's worth of work. Unloaded player data pauses the run
     *  instead of blocking. */
    fun tick() {
        // Raised first, so a run paused with resumeAt = now + 1 on the previous tick is due in
        // this one.
        now++
        tickInstructions = 0
        // Every per-tick counter starts again from zero.
        cleanupInstructions = 0
        entities.spawnedThisTick = 0
        entities.dropsThisTick = 0
        explosionsThisTick.clear()
        // Once a minute.
        if (now % COOLDOWN_SWEEP_TICKS == 0L) cooldowns.sweep(now)
        // Drained before new work, so cleanups queued last tick get this tick's budget first.
        drainCleanups()
        leaderboards.tick(now)
        // Resume anything waiting on saved values that arrived, in the order
        // the values arrived.
        for ((player, failure) in saved.completions()) resumeLoaded(player, failure)

        while (true) {
            val next = paused.peek()
            // The queue is sorted, so the first run not yet due ends the loop.
            if (next == null || next.resumeAt > now) break
            paused.poll()
            // Taken out of [live] before it runs, because pausing again adds it back.
            live.remove(next)
            next.yielded = false
            next.status = RunStatus.RUNNING
            runToEnd(next)
        }

        // Told which players still have runs waiting on their saved values.
        saved.sweep(now) { loading.containsKey(it) }
        // Once a second.
        if (now % ERROR_FLUSH_TICKS == 0L) errors.flush()
    }

    /**
     * A run of [trigger], set up but not yet executed. A run that is refused
     * or not given what its trigger must provide comes back already aborted.
     */
    fun newRun(
        script: LoadedScript,
        trigger: Trigger,
        provided: Map<String, RtValue>,
        world: String?,
        event: EventHandle? = null,
    ): Run {
        // Locals start empty. The id is taken even when the run is refused.
        val run = Run(nextRunId++, script, HashMap(), provided, world, event = event)
        run.frames.addLast(Frame(script.chain(trigger.entry), emptyMap(), false))

        // Aborted directly rather than through [abort]: a refused run never executed a block, so
        // no If interrupted chain is queued.
        liveRefusal(script.id, run.starter)?.let { why ->
            run.status = RunStatus.ABORTED
            run.frames.clear()
            val e = RuntimeError(ErrorCode.RUN_LIMIT, script.id, script.version, trigger.id, null, "a new run did not start: $why")
            run.error = e
            errors.add(e)
            limitHit(e)
            return run
        }

        // The trigger's block type declares what it must provide.
        script.def(trigger.type).provides.firstOrNull { p ->
            val v = provided[p.name]
            (v == null || !p.type.accepts(v.type)) &&
                (!p.optional || p.name in provided)
        }?.let { p ->
            abort(
                run,
                RuntimeError(ErrorCode.RUNTIME, script.id, script.version, trigger.id, null, "trigger did not provide '${p.name}' as a ${p.type}"),
            )
        }
        return run
    }

    fun start(
        script: LoadedScript,
        trigger: Trigger,
        provided: Map<String, RtValue>,
        world: String?,
        event: EventHandle? = null,
    ): Run = newRun(script, trigger, provided, world, event).also { runToEnd(it) }

    /**
     * Starts [trigger], unless its script is turned off: then nothing runs
     * and null is returned.
     */
    fun trigger(
        script: LoadedScript,
        trigger: Trigger,
        provided: Map<String, RtValue>,
        world: String?,
        event: EventHandle? = null,
    ): Run? =
        if (isDisabled(script.id)) null
        else start(script, trigger, provided, world, event)

    /** Runs until this run pauses, awaits data, or finishes. */
    fun runToEnd(run: Run) {
        while (step(run)) Unit
    }

    /** Executes one block; returns whether the run can continue right now. */
    fun step(run: Run): Boolean {
        // Paused, done, aborted and canceled runs do nothing here.
        if (run.status != RunStatus.READY && run.status != RunStatus.RUNNING) return false

        // Its script was turned off: stop, and owe only the cleanup.
        if (!run.interrupt && run.script.id in disabled) {
            run.status = RunStatus.CANCELED
            run.frames.clear()
            // A run that never executed a block owes no cleanup.
            if (run.instructions > 0) {
                queueCleanup(run)
                drainCleanups()
            }
            return false
        }
        run.status = RunStatus.RUNNING
        try {
            val frame = run.frames.lastOrNull() ?: return finish(run)
            // The chain is used up, so its frame is popped.
            if (frame.pc >= frame.chain.size) {
                run.frames.removeLast()
                // A stop frame ends the whole run, not only its own chain.
                if (frame.stop) {
                    run.frames.clear()
                    return finish(run)
                }
                val parent = run.frames.lastOrNull() ?: return finish(run)
                // With again, the parent stays on the same block, so that block executes once more
                // (a loop).
                if (!frame.again) parent.advance()
                return true
            }

            val block = frame.chain[frame.pc]
            // Only ordinary runs share the per-tick budget; If interrupted
            // chains are throttled by their own.
            if (!run.interrupt && tickInstructions >= maxOf(1, limits.instructionsPerTick)) {
                return yieldRun(run)
            }
            val exec = executors.statements[block.type]
                ?: throw ScriptError(ErrorCode.RUNTIME, "no executor for block type '${block.type}'", block.id)
            // Charged before execution, so a block that throws still counts.
            count(run, block)
            val ctx = BlockContext(run, block, frame)
            val step = executingAt(run, block.id) { exec.execute(ctx) }
            when (step) {
                Step.Next -> frame.advance()
                is Step.Enter -> {
                    val slot = ctx.def.slots.find { it.key == step.slot && it.mode == SlotMode.INLINE }
                        ?: throw ScriptError(
                            ErrorCode.RUNTIME,
                            "'${block.type}' has no inline slot '${step.slot}'",
                            block.id,
                        )
                    // Counted on the frame holding the block, before the inner chain is pushed.
                    frame.iterations++
                    if (frame.iterations > limits.loopIterations) {
                        throw ScriptError(
                            ErrorCode.LOOP_LIMIT,
                            "loop ran more than ${limits.loopIterations} times",
                            block.id,
                        )
                    }
                    val inner = run.script.chain(block.slots[slot.key])
                    run.frames.addLast(Frame(inner, step.provided, step.again, step.stop))
                }
                is Step.Pause -> {
                    // Cleanup runs live outside the paused queue, so a wait there is an error.
                    if (run.interrupt) throw ScriptError(
                        ErrorCode.RUNTIME,
                        "If interrupted cannot wait",
                        block.id,
                    )
                    // Advanced before pausing, so the run resumes at the next block.
                    frame.advance()
                    // For example, at now = 100 a wait of 0 or -5 resumes at 101, and a wait of 40
                    // resumes at 140.
                    run.resumeAt = now + step.ticks.coerceIn(1, MAX_WAIT_TICKS)
                    run.status = RunStatus.PAUSED
                    paused.add(run)
                    live.add(run)
                    return false
                }
            }
            return true
        } catch (e: ScriptError) {
            abort(run, RuntimeError(e.code, run.script.id, run.version, e.blockId, e.input, e.message ?: ""))
        } catch (e: PlayerDataNotLoaded) {
            if (shuttingDown) {
                // Nothing will load them now: say whose values were missing.
                abort(
                    run,
                    RuntimeError(
                        ErrorCode.STORAGE,
                        run.script.id,
                        run.version,
                        currentBlock(run),
                        null,
                        "the saved values of player ${e.player} were not loaded before the server stopped",
                    ),
                )
            } else {
                // The pc is not advanced, so the block that needed the values executes again on
                // resume and is counted again.
                run.status = RunStatus.PAUSED
                run.waitingFor = e.player
                loading.getOrPut(e.player) { ArrayList() }.add(run)
                live.add(run)
            }
        } catch (e: OfflinePlayerException) {
            // This action skips; the rest of the script runs.
            val top = run.frames.last()
            platform.debug("script '${run.script.id}' block '${top.chain[top.pc].id}' skipped: ${e.message}")
            top.advance()
            return true
        } catch (e: Exception) {
            // Anything else is a bug here, not in the script: the stack trace
            // goes to the server log.
            platform.log("Internal error in script '${run.script.id}': ${e.stackTraceToString()}")
            abort(
                run,
                RuntimeError(ErrorCode.RUNTIME, run.script.id, run.version, currentBlock(run), null, "internal error: $e"),
            )
        }
        return false
    }

    /**
     * A run that ran out of this tick's shared budget continues next tick. [yielded] marks the
     * pause as a budget one, not a wait.
     */
    private fun yieldRun(run: Run): Boolean {
        run.status = RunStatus.PAUSED
        run.yielded = true
        run.resumeAt = now + 1
        paused.add(run)
        live.add(run)
        return false
    }

    private fun currentBlock(run: Run): String? {
        val frame = run.frames.lastOrNull() ?: return null
        return frame.chain.getOrNull(frame.pc)?.id
    }

    /**
     * Marks [run] as executing [blockId] for the duration of [f], restoring
     * the previous marker afterwards, also when [f] throws.
     */
    private inline fun <T> executingAt(run: Run, blockId: String, f: () -> T): T {
        // Nested value blocks set their own id and put the outer one back, so a spawn is charged
        // to the innermost block.
        val outer = executing
        executing = run to blockId
        return try {
            f()
        } finally {
            executing = outer
        }
    }

    fun pendingDeferred(scriptId: String) = pendingDeferred[scriptId] ?: 0

    /** How many runs of [scriptId] are live. */
    fun liveRuns(scriptId: String) = live.script(scriptId)

    /** How many of those belong to [player]. */
    fun liveRuns(scriptId: String, player: UUID) = live.player(scriptId, player)

    /**
     * Why a run that [starter] is about to start must not, or null when it
     * may. Asked when a run starts and when a deferred part is handed out.
     */
    private fun liveRefusal(scriptId: String, starter: UUID?): String? {
        // The per-script cap is checked before the per-player one, so its message wins when both
        // are reached.
        val script = live.script(scriptId)
        if (script >= limits.liveRunsPerScript) return alreadyWaiting(
            limits.liveRunsPerScript,
            "run",
        ) + ", the most allowed. See them with /servereditor runs; make fewer runs wait at once, or raise limits.live-runs-per-script in config.yml"

        if (starter != null && live.player(scriptId, starter) >= limits.liveRunsPerPlayer) {
            val worth = limits.liveRunsPerPlayer
            return "this player already has $worth run${if (worth == 1) "" else "s"} of this " +
                "script waiting, the most allowed. See them with /servereditor runs; make fewer " +
                "runs wait at once, or raise limits.live-runs-per-player in config.yml"
        }
        return null
    }

    /** Every run this engine still owes something: asleep, awaiting data, deferred. */
    fun live(): List<Run> =
        paused.sortedWith(paused.comparator()) +
            loading.values.flatten() +
            pending.map { it.run }

    /** How many runs still wait for their If interrupted chain. */
    fun queuedCleanups() = cleanups.size

    /**
     * Notes that [s] is now applied. When its version changed, menus and runs
     * of versions older than the one it replaces are closed and canceled.
     */
    fun applied(s: LoadedScript): List<Run> {
        // put returns the previous version. An unchanged version leaves everything alone.
        val before = versions.put(s.id, s.version)
        if (before == s.version) return emptyList()
        // Both the new version and the one it replaces are kept. For example, going from v3 to v4
        // closes only v2 and older. With no previous version, everything but the new one goes.
        menus.closeWhere(MENU_CHANGED) {
            it.script.id == s.id && it.script.version != s.version &&
                (before == null || it.script.version != before)
        }
        return cancelWhere("v${s.version} was applied") {
            it.script.id == s.id && it.version != s.version &&
                (before == null || it.version != before)
        }
    }

    /**
     * Closes menus and cancels runs of versions other than the one [current]
     * names; their If interrupted chains still run.
     */
    fun cancelOlder(current: (String) -> Int?): List<Run> {
        menus.closeWhere(MENU_CHANGED) {
            it.script.version != current(it.script.id)
        }
        // A script that is no longer loaded gives null, so all of its runs are canceled.
        return cancelWhere("reload cancel") { it.version != current(it.script.id) }
    }

    /** Closes the menus of scripts that are no longer loaded. */
    fun closeMenusOfRemoved(loaded: (String) -> Boolean): List<MenuSession> =
        menus.closeWhere(MENU_CHANGED) {
            !loaded(it.script.id)
        }

    /**
     * A click in [player]'s open menu. When [session] is given, the click
     * counts only if it is the id of the menu session that is open.
     */
    fun menuClick(player: UUID, slot: Int, click: ClickKind, session: Long? = null): List<Run> {
        // A click that carries a session id for a menu that was since replaced is dropped.
        val shown = menus.session(player)?.takeIf { session == null || it.id == session } ?: return emptyList()
        // Nine slots per row. For example, 3 rows accept slots 0 to 26.
        if (slot !in 0 until 9 * shown.menu.rows) return emptyList()
        // Clicks in a turned-off script's menu leave [lastAction] as it was.
        if (shown.script.id in disabled) return emptyList()
        // Ignored before the debounce, so it sets no click mark.
        if (click == ClickKind.DOUBLE_CLICK) {
            lastAction = ActionOutcome.IGNORED
            return emptyList()
        }

        // A repeat click on the same slot within [Limits.menuClickDebounceMillis].
        val instant = clock()
        val prev = lastMenuClick[player]
        val window = limits.menuClickDebounceMillis
        // For example, with a 200 ms window, clicks 150 ms apart on one slot count once, and
        // clicks 200 ms apart count twice. Another slot always counts. A negative gap (the clock
        // moved back) is never debounced.
        if (window > 0 && prev != null && prev.slot == slot && instant - prev.at in 0 until window) {
            lastAction = ActionOutcome.IGNORED
            return emptyList()
        }
        // Only counted clicks move the mark, so ignored repeats do not stretch the window.
        lastMenuClick[player] = MenuClickMark(slot, instant)

        // The slot's own actions first, then the script's menu_click triggers.
        lastAction = actions.perform(shown, slot, click)

        val provided = mapOf(
            "player" to shown.player,
            "menu" to TextValue(shown.menu.id),
            "slot" to NumberValue(slot.toDouble()),
            "click" to TextValue(click.id),
        )
        // getValue requires a filter entry for every menu_click trigger that has an entry. If one
        // trigger turns the script off, [trigger] returns null for the later ones.
        return shown.script.script.triggers
            .filter { it.type == MENU_CLICK && it.entry != null }
            .filter { TriggerFilters.menuClick(shown.script.filters.getValue(it.id), shown.menu.id, slot, click) }
            .mapNotNull { trigger(shown.script, it, provided, shown.world) }
    }

    /** Forgets [player]'s last menu click. */
    internal fun forgetMenuClicks(player: UUID) {
        lastMenuClick.remove(player)
    }

    /**
     * Resolves other plugins' placeholders for [viewer], or null when no
     * placeholder plugin is there.
     */
    fun externalFor(viewer: PlayerValue?): ((String) -> String?)? =
        platform.placeholders?.let { ph -> { token -> ph.resolve(viewer, token) } }

    /** A saved variable's current value, falling back to its defaults. */
    internal fun savedRead(decl: VariableDecl, viewer: PlayerValue): RtValue =
        saved.get(viewer.uuid.takeIf { decl.scope == VarScope.PLAYER }, decl.name, decl.type)
            ?: decl.default?.let { Values.fromJson(it, decl.type, null) }
            ?: Values.typeDefault(decl.type)
            ?: throw ValueException(
                "variable '${decl.name}' has no value yet, and a ${decl.type} has no default value",
            )

    /** Renders [menu] for [viewer]. */
    internal fun renderFor(script: LoadedScript, menu: Menu, viewer: PlayerValue): ShownMenu =
        MenuLayout.render(
            script, menu, viewer,
            externalFor(viewer), moneyOf(viewer), money.settings.currency,
        ) { savedRead(it, viewer) }

    /** [viewer]'s balance, or null when there is no economy. */
    internal fun moneyOf(viewer: PlayerValue): (() -> Double)? =
        money.host()?.let { eco -> { eco.balance(viewer) } }

    /** Moves cooldowns, leaderboard entries and spawned entities from
     *  script [from] to [to]. */
    fun renameScript(from: String, to: String) {
        cooldowns.rename(from, to)
        leaderboards.rename(from, to)
        entities.rename(from, to)
    }

    /** Called when [player] joins: starts loading their saved values. */
    fun playerJoined(player: UUID) {
        saved.playerJoined(player)
    }

    /**
     * Called when [player] leaves: cancels the runs they started (their
     * pending deferred parts aside), closes their menu, and returns the
     * canceled runs.
     */
    fun playerQuit(player: UUID): List<Run> {
        // Deferred parts this player started stay pending. Cleanups are drained before their saved
        // values are let go.
        val canceled = cancelWhere("its player left", includePending = false) { it.starter == player }
        menus.closed(player)
        lastMenuClick.remove(player)
        saved.playerQuit(player)
        return canceled
    }

    /**
     * Server is stopping. Cancels every run and runs as many If interrupted
     * chains as fit before the deadline ([clock] is in nanoseconds). Returns
     * how many ran and how many were skipped.
     */
    fun shutdown(clock: () -> Long = NanoClock): Pair<Int, Int> {
        // Set first, so a cleanup that needs unloaded values aborts rather than waiting forever.
        shuttingDown = true
        // The clock here is in nanoseconds. For example, 500 ms becomes a deadline 500_000_000 ns
        // ahead.
        val deadline = clock() + limits.shutdownInterruptMillis * 1_000_000L
        // Includes deferred parts, so nothing is left pending.
        for (run in take(includePending = true) { true }) queueCleanup(run)
        val done = drainCleanups { clock() < deadline }
        val leftUndone = cleanups.size
        // Cleanups that missed the deadline are dropped, not carried over.
        cleanups.clear()
        return done to leftUndone
    }

    /**
     * Starts a deferred part handed out by [BlockContext.defer], with what its
     * slot provides. Null when it was already started or dropped.
     */
    fun startDeferred(d: DeferredRun, provided: Map<String, RtValue>): Run? {
        // Starting or dropping twice is harmless: the second call sees pending = false.
        if (!d.pending) return null
        // Released before running, so the counts drop even if the part aborts at once.
        release(d)
        val run = d.run
        run.frames.addLast(Frame(d.chain, provided, false))
        // Same rule as a trigger's values: an optional name is excused only when absent.
        val missing = d.slot.provides.firstOrNull { p ->
            (provided[p.name]?.let { p.type.accepts(it.type) } != true) &&
                (!p.optional || p.name in provided)
        }
        if (missing != null) {
            abort(
                run,
                RuntimeError(
                    ErrorCode.RUNTIME,
                    run.script.id,
                    run.version,
                    null,
                    null,
                    "slot '${d.slot.key}' did not get '${missing.name}' as a ${missing.type}",
                ),
            )
        } else {
            runToEnd(run)
        }
        return run
    }

    /** Forgets a deferred part that will never start. */
    fun dropDeferred(d: DeferredRun) {
        if (!d.pending) return
        release(d)
    }

    /** Whether [scriptId] is turned off. */
    fun isDisabled(scriptId: String) = scriptId in disabled

    fun disabled(): List<DisabledScript> = disabled.values.toList()

    fun disabledInfo(scriptId: String): DisabledScript? = disabled[scriptId]

    /**
     * Turns [scriptId] back on with a fresh count of limit hits. Returns
     * whether it was off.
     */
    fun enable(scriptId: String): Boolean {
        // Hits are cleared even when the script was not off.
        hits.clear(scriptId)
        return disabled.remove(scriptId) != null
    }

    private fun limitHit(e: RuntimeError) {
        onLimitHit(e)
        // A zero or negative hit count turns the breaker off. [onLimitHit] is still told.
        if (limits.autoDisableHits <= 0) return
        // A script already off collects no more hits.
        if (e.scriptId in disabled) return
        val strikes = hits.hit(e.scriptId, now, limits.autoDisableWindowTicks)
        if (strikes >= limits.autoDisableHits) disable(e, strikes)
    }

    private fun disable(last: RuntimeError, strikes: Int) {
        val id = last.scriptId
        // Ticks to whole seconds by integer division. For example, 1200 ticks gives 60 and 30
        // ticks gives 1.
        val window = limits.autoDisableWindowTicks / 20
        val rec = DisabledScript(id, last.version, now, clock(), strikes, window, last)
        // Recorded before its runs are taken, so any run of this script that reaches [step] stops
        // there.
        disabled[id] = rec
        hits.clear(id)

        errors.add(
            RuntimeError(
                ErrorCode.SCRIPT_DISABLED,
                id,
                last.version,
                null,
                null,
                "turned off after hitting its limits $strikes times in $window seconds" +
                    " (last: ${last.code}${last.blockId?.let { " at $it" } ?: ""}). Run " +
                    "/servereditor enable $id to turn it back on, or fix it and Apply (or reload)",
            ),
        )

        // Deferred parts of the script are taken too, so none can start later.
        for (run in take(includePending = true) { it.script.id == id }) {
            platform.debug("run ${run.id} of script '$id' v${run.version} canceled: its script was disabled")
            queueCleanup(run)
        }
        menus.closeWhere(MENU_DISABLED) {
            it.script.id == id
        }

        onDisabled(rec)

        drainCleanups()
    }

    /** Drops the hit count and the disabled entry of a script that is gone. */
    fun forget(scriptId: String) {
        disabled.remove(scriptId)
        hits.clear(scriptId)
    }

    /**
     * Whether the block executing right now may spawn an entity or drop an
     * item. Outside a block, always.
     */
    fun spawning(kind: SpawnKind = SpawnKind.ENTITY): Boolean {
        // Spawns outside any block are never limited or charged.
        val (run, blockId) = executing ?: return true

        // Drops share one per-tick allowance across all scripts.
        if (kind == SpawnKind.DROP) {
            // Refused drops are logged but never count as hits against the script.
            if (entities.dropsThisTick < limits.itemDropsPerTick) return true
            errors.add(
                RuntimeError(
                    ErrorCode.DROP_LIMIT, run.script.id, run.version, blockId, null,
                    "drop refused: scripts already dropped ${limits.itemDropsPerTick} items and " +
                        "experience orbs this tick",
                ),
            )
            return false
        }

        // refusal is null when the spawn is allowed.
        val refused = entities.refusal(run.script.id, limits) ?: return true
        val e = RuntimeError(
            ErrorCode.ENTITY_LIMIT, run.script.id, run.version, blockId, null, "spawn refused: ${refused.why}",
        )
        errors.add(e)

        // Only a refusal by the script's own limit counts as a hit against it.
        if (!refused.global) limitHit(e)
        return false
    }

    /**
     * Records a spawn that [spawning] allowed. Returns the id of the script it
     * is charged to, or null for drops and for spawns outside a block.
     */
    fun spawned(entity: UUID, kind: SpawnKind = SpawnKind.ENTITY): String? {
        val (run, _) = executing ?: return null
        if (kind == SpawnKind.DROP) {
            // Drops are counted only toward the shared per-tick allowance, never charged to a
            // script.
            entities.dropsThisTick++
            return null
        }
        entities.spawnedThisTick++
        entities.add(entity, run.script.id)
        return run.script.id
    }

    /** Charges an existing entity to [scriptId] again. */
    fun entityBack(entity: UUID, scriptId: String) {
        entities.add(entity, scriptId)
    }

    /** The entity no longer counts against any script. */
    fun entityGone(entity: UUID) {
        entities.remove(entity)
    }

    private fun release(d: DeferredRun) {
        d.pending = false
        pending.remove(d)
        live.remove(d.run)
        val id = d.run.script.id
        // Every release is matched by the +1 in [BlockContext.defer]. [pending] = false guards
        // against a second decrement.
        pendingDeferred[id] = (pendingDeferred[id] ?: 0) - 1
    }

    /**
     * Takes the runs matching [pred] out of the paused and loading
     * collections (and, with [includePending], the pending deferred parts)
     * and marks them canceled.
     */
    private fun take(
        includePending: Boolean,
        pred: (Run) -> Boolean,
    ): List<Run> {
        val drop = ArrayList<Run>()
        drop += paused.filter(pred)
        paused.removeAll(drop.toSet())

        // Matching runs are removed from each player's list, then lists left empty are dropped.
        // This keeps [loading] keyed only by players something waits on.
        val waiting = loading.values.flatMap { list -> list.filter(pred) }
        if (waiting.isNotEmpty()) {
            waiting.toSet().let { gone -> loading.values.forEach { it.removeAll(gone) } }
            loading.values.removeIf { it.isEmpty() }
            drop += waiting
        }

        if (includePending) {
            val deferred = pending.filter { pred(it.run) }
            deferred.forEach { release(it) }
            drop += deferred.map { it.run }
        }
        drop.forEach { live.remove(it) }

        // Canceled overwrites any wait, so the run is not resumed later.
        drop.forEach {
            // CANCELED makes [resumeLoaded] and [step] pass the run by.
            it.status = RunStatus.CANCELED
            it.waitingFor = null
            it.yielded = false
            it.frames.clear()
        }
        return drop
    }

    private fun cancelWhere(
        why: String,
        includePending: Boolean = true,
        pred: (Run) -> Boolean,
    ): List<Run> {
        val drop = take(includePending, pred)
        drop.forEach {
            platform.debug("run ${it.id} of script '${it.script.id}' v${it.version} canceled: $why")
            queueCleanup(it)
        }
        drainCleanups()
        return drop
    }

    private fun queueCleanup(run: Run) {
        // Cleanup runs never get a cleanup of their own, and scripts without an If interrupted
        // chain queue nothing.
        if (run.interrupt) return
        if (run.script.script.ifInterrupted == null) return
        cleanups.addLast(run)
    }

    // [more], when given, replaces the per-tick budget as the condition to
    // keep going.
    private fun drainCleanups(more: (() -> Boolean)? = null): Int {
        // A nested call returns 0 and leaves the queue to the outer loop.
        if (draining) return 0
        draining = true
        var count = 0
        try {
            // The first cleanup of a tick always starts.
            while (cleanups.isNotEmpty() &&
                (more?.invoke() ?: (
                    cleanupInstructions <= 0 ||
                        cleanupInstructions + limits.interruptInstructions <= limits.interruptPerTick
                    ))
            ) {
                val done = interrupt(cleanups.removeFirst())
                // A run that fails still spent.
                cleanupInstructions += maxOf(1, done.instructions)
                count++
            }
        } finally {
            draining = false
        }
        return count
    }

    /**
     * Runs [run]'s If interrupted chain as a new run with the same locals,
     * under the interrupt budget; it may not wait.
     */
    private fun interrupt(run: Run): Run {
        // The cleanup gets the interrupted run's locals and values, under a new id.
        val cleanup = Run(
            nextRunId++, run.script, run.locals, run.provided, run.world, interrupt = true,
        )
        cleanup.frames.addLast(Frame(run.script.chain(run.script.script.ifInterrupted), emptyMap(), false))
        runToEnd(cleanup)
        return cleanup
    }

    private fun resumeLoaded(player: UUID, failure: Throwable?) {
        // The player's whole list is taken at once. Canceled entries in it are skipped below.
        val list = loading.remove(player) ?: return
        for (run in list) {
            live.remove(run)
            if (run.status != RunStatus.PAUSED || run.waitingFor != player) continue // canceled while waiting
            run.waitingFor = null
            if (failure != null) {
                abort(
                    run,
                    RuntimeError(
                        ErrorCode.STORAGE,
                        run.script.id,
                        run.version,
                        currentBlock(run),
                        null,
                        "could not load the saved values of player $player: ${failure.message ?: failure}",
                    ),
                )
            } else {
                run.status = RunStatus.RUNNING
                runToEnd(run)
            }
        }
    }

    private fun count(run: Run, block: Block) {
        // Cleanup runs have their own per-run cap.
        val cap = if (run.interrupt) limits.interruptInstructions else limits.instructionsPerRun
        run.instructions++
        if (run.instructions > cap) {
            val label = if (run.interrupt) "If interrupted" else "run"
            throw ScriptError(
                ErrorCode.INSTRUCTION_LIMIT,
                "$label executed more than $cap blocks",
                block.id,
            )
        }
        // Cleanup blocks never use up the shared per-tick budget.
        if (!run.interrupt) tickInstructions++
    }

    private fun finish(run: Run): Boolean {
        run.status = RunStatus.DONE
        return false
    }

    /**
     * Order matters here. The error is logged, the cleanup is queued, then the hit is counted,
     * which may turn the script off and cancel its other runs, and only then do cleanups drain.
     */
    private fun abort(run: Run, error: RuntimeError) {
        run.status = RunStatus.ABORTED
        run.error = error
        run.waitingFor = null
        run.frames.clear()
        errors.add(error)
        queueCleanup(run)
        if (error.code.isLimit) limitHit(error)
        drainCleanups()
    }

    /**
     * Answers a placeholder asked for by another plugin: `currency`, `money`,
     * or a saved variable of one of [scripts]. Null when nothing matches.
     */
    fun variablePlaceholder(params: String, player: UUID?, scripts: Collection<LoadedScript>): String? {
        // A variable declared under either name answers for itself.
        if (params == "currency" && VariablePlaceholders.find(params, scripts) == null) {
            return money.settings.currency
        }
        if (params == "money" && VariablePlaceholders.find(params, scripts) == null) {
            val subject = player ?: return ""

            val eco = money.host() ?: return ""

            // The internal economy reads saved values: before they are
            // loaded, show the starting balance.
            if (eco === money.internal && !saved.isLoaded(subject)) {
                return Values.display(NumberValue(money.settings.startingBalance))
            }

            // A failing economy must not throw into the plugin that asked, so it shows nothing.
            return try {
                Values.display(NumberValue(eco.balance(PlayerValue(subject, ""))))
            } catch (e: Exception) {
                ""
            }
        }

        val (_, decl) = VariablePlaceholders.find(params, scripts) ?: return null

        // A player variable without a player has nothing to show.
        val owner = if (decl.scope == VarScope.PLAYER) {
            player ?: return ""
        } else null

        // Values not loaded yet: show the default instead.
        if (owner != null && !saved.isLoaded(owner)) return variablePlaceholderDefault(decl)

        // A read failure must not escape into the plugin that asked.
        val value = try {
            saved.get(owner, decl.name, decl.type)
        } catch (e: Exception) {
            return ""
        }
        return value?.let(Values::display) ?: variablePlaceholderDefault(decl)
    }

    /** A variable's declared default, else its type's default, as text. */
    private fun variablePlaceholderDefault(decl: VariableDecl): String {
        // An unreadable declared default falls back to the type's default instead of failing.
        val fallback = decl.default?.let { runCatching { Values.fromJson(it, decl.type, null) }.getOrNull() }
            ?: Values.typeDefault(decl.type)
        return fallback?.let(Values::display) ?: ""
    }

    /**
     * What a block needs while it runs: its own inputs, and ways to reach
     * everything else through the run.
     */
    inner class BlockContext(
        val run: Run,
        val block: Block,
        private val frame: Frame,
    ) {
        val def: BlockDef = run.script.def(block.type)

        val platform: Platform get() = this@Engine.platform

        /** State kept on this block's frame between steps. */
        var state: Any?
            get() = frame.state
            set(value) { frame.state = value }

        /**
         * An input by key; fails when it has no value.
         *
         * [escape] wraps every value inserted into a placeholder, for text
         * that something else parses afterwards.
         */
        fun input(
            key: String,
            escape: (String) -> String = { it },
            external: ((String) -> String?)? = null,
        ): RtValue = optional(key, escape, external) ?: fail("input '$key' has no value", key)

        fun optional(
            key: String,
            escape: (String) -> String = { it },
            external: ((String) -> String?)? = null,
        ): RtValue? {
            val def = def.inputs.firstOrNull { it.key == key }
                ?: fail("'${block.type}' has no input '$key'")
            // The type may follow the variable named by another input.
            val kind = def.typeFromInput?.let { variable(it).decl.type } ?: def.type
            val value = block.inputs[key]
                // No value at all: the input's default, if it has one.
                ?: return def.default?.let {
                    try {
                        Values.conform(Values.fromJson(it, kind, run.world), kind)
                    } catch (e: ValueException) {
                        throw ScriptError(ErrorCode.RUNTIME, e.message ?: "bad value", block.id, key)
                    }
                }
            return resolve(value, kind, key, def, escape, external)
        }

        /** Whether this input is a literal, or has no value at all. */
        fun isLiteral(key: String): Boolean {
            val value = block.inputs[key]
            // An input with no value counts as literal.
            return value?.literal != null || value == null
        }

        /**
         * Other plugins' placeholders, resolved for [viewer], or null when no
         * placeholder plugin is there.
         */
        fun externalFor(viewer: PlayerValue?): ((String) -> String?)? =
            platform.placeholders?.let { ph -> { token -> ph.resolve(viewer, token) } }

        /** Shorthand for blocks that cannot be given the wrong type. */
        fun number(key: String) = (input(key) as NumberValue).value
        fun text(key: String) = (input(key) as TextValue).value

        /** A value provided here, or null. */
        fun provided(name: String): RtValue? = run.lookup(name)

        /** The event being handled, for blocks that act on it. */
        val event: EventHandle? get() = run.event
        val regions: RegionBook get() = this@Engine.regions
        internal val menus: Menus get() = this@Engine.menus
        val money: Money get() = this@Engine.money

        /** Reads [decl] as [viewer] would see it. */
        fun savedFor(decl: VariableDecl, viewer: PlayerValue): RtValue =
            get(VarHandle(decl, if (decl.scope == VarScope.PLAYER) viewer else null))

        /** Ticks counted by [tick], not the wall clock. */
        val now: Long get() = this@Engine.now
        val cooldowns: Cooldowns get() = this@Engine.cooldowns
        val leaderboards: Leaderboards get() = this@Engine.leaderboards
        val random: Random get() = this@Engine.random

        /** Real time in milliseconds, from the engine's clock. */
        val wallClockMillis: Long get() = clock()

        fun miniMessageList(key: String, viewer: PlayerValue? = null): List<String> =
            (input(key, MiniMessageListEscape, externalFor(viewer)) as ListValue).items
                .map { toMiniMessage((it as TextValue).value) }

        fun miniMessage(key: String, viewer: PlayerValue? = null): String =
            toMiniMessage((input(key, MiniMessageEscape, externalFor(viewer)) as TextValue).value)
        fun boolean(key: String) = (input(key) as BooleanValue).value
        fun player(key: String) = input(key) as PlayerValue

        fun variable(key: String): VarHandle =
            variableOrNull(key) ?: fail("input '$key' does not name a variable", key)

        fun variableOrNull(key: String): VarHandle? =
            block.inputs[key]?.variable?.let { handle(it, key) }

        /** Reads a variable, falling back to its declared default, then its type's. */
        fun get(h: VarHandle, key: String? = null): RtValue = at(key) {
            (if (h.decl.scope == VarScope.LOCAL) run.locals[h.decl.name]
            else saved.get(h.player?.uuid, h.decl.name, h.decl.type))
                ?: h.decl.default?.let { Values.fromJson(it, h.decl.type, run.world) }
                ?: Values.typeDefault(h.decl.type)
                // A missing value is an error, never a silent zero.
                ?: throw ValueException(
                    "variable '${h.decl.name}' has no value yet, and a ${h.decl.type} has no default value",
                )
        }

        fun set(h: VarHandle, value: RtValue, key: String? = null) {
            at<Unit>(key) {
                val conformed = Values.conform(value, h.decl.type)
                if (h.decl.scope == VarScope.LOCAL) run.locals[h.decl.name] = conformed
                else saved.set(h.player?.uuid, h.decl.name, h.decl.type, conformed)
            }
        }

        /**
         * Hands out this block's deferred slot [slot] as a part to start
         * later, or null when the script is off or its limits refuse it.
         */
        fun defer(slot: String): DeferredRun? {
            val def = def.slots.find { it.key == slot && it.mode == SlotMode.DEFERRED }
                ?: fail("'${block.type}' has no deferred slot '$slot'")

            val scriptId = run.script.id
            if (scriptId in disabled) return null

            // The deferred cap is checked before the live-run caps, and a refusal by either counts
            // as a limit hit.
            if (pendingDeferred(scriptId) >= limits.deferredPerScript) {
                val e = RuntimeError(
                    ErrorCode.DEFERRED_LIMIT,
                    scriptId,
                    run.version,
                    block.id,
                    null,
                    "${laterPart(def)} did not run: " +
                        alreadyWaiting(limits.deferredPerScript, "“Later…” part") +
                        ", the most allowed. Make fewer wait at once, or raise limits.deferred-runs-per-script in config.yml",
                )
                errors.add(e)
                limitHit(e)
                return null
            }

            // The locals are copied into a new map, so later changes by the parent do not reach
            // the deferred part.
            val child = Run(
                nextRunId++, run.script, HashMap(run.locals), run.visibleProvided(), run.world,
            )

            liveRefusal(scriptId, child.starter)?.let { why ->
                val e = RuntimeError(
                    ErrorCode.RUN_LIMIT, scriptId, run.version, block.id, null,
                    "${laterPart(def)} did not run: $why",
                )
                errors.add(e)
                limitHit(e)
                return null
            }

            // Counted only after both checks passed.
            pendingDeferred[scriptId] = pendingDeferred(scriptId) + 1
            live.add(child)
            val handle = DeferredRun(child, def, run.script.chain(block.slots[slot]))
            pending.add(handle)
            return handle
        }

        /**
         * Counts an explosion against this tick's limit and clamps its power
         * to the allowed maximum.
         */
        fun explosionPower(power: Double): Double {
            val scriptId = run.script.id
            val made = explosionsThisTick[scriptId] ?: 0
            // The count is per script and per tick, and it is reset in [tick].
            if (made >= limits.explosionsPerTick) {
                throw ScriptError(
                    ErrorCode.EXPLOSION_LIMIT,
                    "script already made ${limits.explosionsPerTick} explosions this tick",
                    block.id,
                )
            }

            explosionsThisTick[scriptId] = made + 1
            // For example, with a maximum of 4.0 a power of 10.0 becomes 4.0. The explosion counts
            // either way.
            if (power <= limits.explosionMaxPower) return power

            platform.debug("script '$scriptId' block '${block.id}': explosion power $power reduced to ${limits.explosionMaxPower}")
            return limits.explosionMaxPower
        }

        fun fail(message: String, input: String? = null): Nothing =
            throw ScriptError(ErrorCode.RUNTIME, message, block.id, input)

        private fun resolve(
            v: Value,
            expected: TypeRef,
            key: String,
            inp: InputDef? = null,
            escape: (String) -> String = { it },
            external: ((String) -> String?)? = null,
        ): RtValue {
            val raw = when {
                v.literal != null -> {
                    val literal = try {
                        Values.fromJson(v.literal, expected, run.world)
                    } catch (e: ValueException) {
                        throw ScriptError(ErrorCode.RUNTIME, e.message ?: "bad value", block.id, key)
                    }
                    // Placeholders are filled only where [Placeholders.appliesTo] says so.
                    when {
                        // Literals outside those inputs are used exactly as written.
                        !Placeholders.appliesTo(inp, expected) -> literal
                        literal is TextValue ->
                            TextValue(expand(literal.value, key, escape, external))
                        literal is ListValue ->
                            ListValue(literal.items.map {
                                TextValue(expand((it as TextValue).value, key, escape, external))
                            }, literal.of)
                        else -> literal
                    }
                }
                // A value block is run now, and it counts against the run's budget.
                v.block != null -> evaluate(run.script.block(v.block))
                v.provided != null ->
                    run.lookup(v.provided)
                        ?: fail("nothing named '${v.provided}' is available here", key)
                else -> get(handle(v.variable ?: fail("input has no value", key), key), key)
            }
            return try {
                // Every value, whatever its source, is conformed to the type the input expects.
                Values.conform(raw, expected)
            } catch (e: ValueException) {
                throw ScriptError(ErrorCode.RUNTIME, e.message ?: "bad value", block.id, key)
            }
        }

        /**
         * Replaces the {name} placeholders in [text], passing each inserted
         * value through [escape].
         */
        private fun expand(
            text: String,
            key: String,
            escape: (String) -> String,
            external: ((String) -> String?)?,
        ): String = Placeholders.parse(text).joinToString("") { part ->
            when (part) {
                // Other plugins' placeholders, when there is a resolver.
                is TextPart.Plain ->
                    if (external == null) part.text else ExternalPlaceholders.resolve(part.text, external)
                is TextPart.Var -> {
                    val decl = run.script.vars[part.name]
                    // Not a variable: a provided value, or a built-in name.
                    if (decl == null) {
                        // A provided value beats a built-in, so a trigger that provides money
                        // overrides the balance.
                        val builtIn = run.lookup(part.name) ?: builtIn(part.name, key)
                            ?: fail("nothing named '${part.name}' is available here", key)
                        return@joinToString escape(Values.display(builtIn))
                    }

                    // Player variables are read for the run's provided player.
                    val player = if (decl.scope != VarScope.PLAYER) null
                    else run.lookup("player") as? PlayerValue
                        ?: fail("placeholder {${part.name}} needs a player, and none is available", key)
                    escape(Values.display(get(VarHandle(decl, player), key)))
                }
            }
        }

        /** Placeholder names the engine answers itself when nothing else has them. */
        private fun builtIn(name: String, key: String): RtValue? = when (name) {
            "currency" -> TextValue(money.settings.currency)
            "money" -> {
                val player = run.lookup("player") as? PlayerValue
                    ?: fail("placeholder {money} needs a player, and none is available", key)
                val eco = money.host() ?: fail(
                    "config.yml (plugins/server-editor) says economy mode: vault, and Vault is not running",
                    key,
                )
                try {
                    NumberValue(eco.balance(player))
                } catch (e: ValueException) {
                    throw ScriptError(ErrorCode.RUNTIME, e.message ?: "bad value", block.id, key)
                }
            }
            else -> null
        }

        /**
         * Runs a nested value block; it counts against the run's instruction
         * budget like any other block.
         */
        private fun evaluate(b: Block): RtValue {
            val exec = executors.values[b.type]
                ?: throw ScriptError(
                    ErrorCode.RUNTIME,
                    "no executor for value block '${b.type}'",
                    b.id,
                )
            count(run, b)
            return executingAt(run, b.id) {
                // A nested value block gets its own context on the same frame.
                exec.evaluate(BlockContext(run, b, frame))
            }
        }

        private fun handle(ref: VarRef, key: String): VarHandle {
            val decl = run.script.vars[ref.name]
                ?: fail("variable '${ref.name}' is not declared", key)
            // The variable's player is itself an input value, resolved like any other.
            val player = ref.player?.let {
                resolve(it, TypeRef(ValueType.PLAYER), key) as PlayerValue
            }

            return VarHandle(decl, player)
        }

        /**
         * Turns value failures into script errors tied to this block and input.
         */
        private inline fun <T> at(key: String?, f: () -> T): T = try {
            f()
        } catch (e: ValueException) {
            throw ScriptError(ErrorCode.RUNTIME, e.message ?: "bad value", block.id, key)
        }
    }

    private data class MenuClickMark(val slot: Int, val at: Long)
}
