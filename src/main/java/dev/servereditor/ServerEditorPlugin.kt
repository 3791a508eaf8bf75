/*
 * Sets up a Paper plugin and wires its parts together. On enable it starts the storage thread and
 * SQLite store, and it loads saved variables before anything can read them. It then builds the
 * region, hologram, menu and platform adapters, the engine, the block and script registries, the
 * event router and timers, and starts a per-tick loop. Several constructors take lambdas such as {
 * engine } that read a field only when called, so objects can be built before the fields they name
 * are assigned. Every load result passes through applyLoads, which updates the router, engine,
 * timers and holograms and records failures. onDisable closes the link, shuts the engine down,
 * then drains storage.
 */
package dev.servereditor

import dev.servereditor.engine.CORE_BLOCKS
import dev.servereditor.engine.EconomyMode
import dev.servereditor.engine.EconomySettings
import dev.servereditor.engine.Engine
import dev.servereditor.engine.EventRouter
import dev.servereditor.engine.HologramSpec
import dev.servereditor.engine.IntegrationTexts
import dev.servereditor.engine.Limits
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.LoadedScript
import dev.servereditor.engine.Money
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.PlayerDataNotLoaded
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RegionBook
import dev.servereditor.engine.Run
import dev.servereditor.engine.SavedVariables
import dev.servereditor.engine.ScriptRegistry
import dev.servereditor.engine.SqliteStore
import dev.servereditor.engine.TimerScheduler
import dev.servereditor.engine.Values
import dev.servereditor.graph.BlockRegistry
import dev.servereditor.graph.GraphJson
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.ServerVersion
import dev.servereditor.graph.Value
import dev.servereditor.graph.VarScope
import dev.servereditor.paper.Fired
import dev.servereditor.paper.MENU_TRIGGERS
import dev.servereditor.paper.Messages
import dev.servereditor.paper.PaperBlocks
import dev.servereditor.paper.PaperCommands
import dev.servereditor.paper.PaperHolograms
import dev.servereditor.paper.PaperLinkHost
import dev.servereditor.paper.PaperListenerHost
import dev.servereditor.paper.PaperMenus
import dev.servereditor.paper.PaperPlatform
import dev.servereditor.paper.PaperRegions
import dev.servereditor.paper.PaperRegistries
import dev.servereditor.paper.ProjectileTracker
import dev.servereditor.paper.REGION_TRIGGERS
import dev.servereditor.paper.SCHEDULED_TRIGGERS
import dev.servereditor.paper.SelfTest
import dev.servereditor.paper.SpawnGuard
import dev.servereditor.paper.TRIGGERS
import dev.servereditor.paper.TriggerBinding
import dev.servereditor.paper.WORLDGUARD_TRIGGERS
import dev.servereditor.paper.integrations.PaperIntegrations
import dev.servereditor.protocol.Link
import dev.servereditor.protocol.client.LinkClient
import dev.servereditor.protocol.client.LinkLog
import dev.servereditor.protocol.client.ScriptFiles
import dev.servereditor.protocol.client.TokenStore

import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonPrimitive

import net.kyori.adventure.text.Component

import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.java.JavaPlugin

/**
 * Paper entry point: builds and wires the engine, the Paper adapters and the
 * link client, and handles the /servereditor command.
 */
class ServerEditorPlugin : JavaPlugin() {
    /**
     * Single storage thread handed to SavedVariables; onDisable waits up to 10 seconds for its
     * queued work before the store is closed.
     */
    internal lateinit var io: ExecutorService
    /**
     * Closed only after io has terminated or timed out, so writes still queued on io can reach it.
     */
    private lateinit var store: SqliteStore
    internal lateinit var saved: SavedVariables
    internal lateinit var platform: PaperPlatform
    internal lateinit var engine: Engine
    internal lateinit var scripts: ScriptRegistry
    internal lateinit var router: EventRouter
    internal lateinit var tracker: ProjectileTracker
    internal lateinit var spawns: SpawnGuard
    internal lateinit var holograms: PaperHolograms
    internal lateinit var timers: TimerScheduler
    internal lateinit var menus: PaperMenus
    internal lateinit var regionBook: RegionBook
    internal lateinit var regions: PaperRegions
    internal lateinit var integrations: PaperIntegrations

    /** Added to System.currentTimeMillis() for the engine's clock. */
    @Volatile internal var clockOffsetMillis: Long = 0
    /**
     * Built in onEnable from one JSON definition per known block type; namesRegion looks up input
     * definitions here.
     */
    internal lateinit var blocks: BlockRegistry
    /** Relay client; null while linking is off. */
    internal var link: LinkClient? = null

    /** Called each tick with the nanoseconds the engine and timers took. */
    internal var tickObserver: ((Long) -> Unit)? = null

    // Latest failed load per script id.
    private val loadFailures = LinkedHashMap<String, LoadResult>()
    // Last load result per script id.
    private val lastIssues = HashMap<String, LoadResult>()

    /**
     * The order below matters: saved values load first, fields read only through lambdas may be
     * assigned later, and script loading is deferred to the first server tick.
     */
    override fun onEnable() {
        // Writes the bundled config.yml only when none exists, so the config reads below see
        // either the admin's file or the defaults.
        saveDefaultConfig()

        // Naming the only worker thread makes storage work easy to tell apart in thread dumps.
        io = Executors.newSingleThreadExecutor { Thread(it, "server-editor-storage") }
        store = SqliteStore(File(dataFolder, "variables.db"))
        // The grace period is configured in seconds and multiplied by 20 to get ticks, so the
        // default of 30 seconds becomes 600 ticks.
        saved = SavedVariables(store, io, { logger.warning(it) }, config.getLong("storage.player-unload-grace-seconds", 30) * 20)
        // Block startup briefly so Saved values are never observationally empty.
        saved.loadAll().join()
        // The writer lambda reads regions when it is called, which lets the book exist before
        // regions is assigned on the next line.
        regionBook = RegionBook { regions.write(it) }
        regions = PaperRegions(this, regionBook)
        // Regions stored on disk are read into the book here, before any script is checked against
        // region names.
        regions.loadFile()
        // Both suppliers read engine when they are called; engine is assigned further down.
        holograms = PaperHolograms({ engine.leaderboards }, { engine.now })
        holograms.wanted = HologramWanted(this)
        // The engine and platform lambdas are deferred in the same way, because platform needs
        // menus and holograms to exist first.
        menus = PaperMenus(this, { engine }, { platform.debug(it) })
        platform = PaperPlatform(this, holograms, menus)
        integrations = PaperIntegrations(this)
        platform.integrations = integrations
        // Hooked up once integrations exists, so every later region change notifies it.
        regionBook.onChange = { integrations.regionsChanged() }
        // The tracker reaches the engine only through this lambda.
        tracker = ProjectileTracker { engine }

        // The combined executor types also decide which block definition files must exist in the
        // resources further down.
        val executors = CORE_BLOCKS + PaperBlocks(platform, tracker).executors
        engine = Engine(
            executors, saved, platform, readLimits(),
            // Clock-set shifts the whole simulation: player timers too, which
            // would otherwise come due against the raw wall clock.
            { System.currentTimeMillis() + clockOffsetMillis },
            regions = regionBook,
        )
        // Set before any script loads, because the moneyProblem check given to the script registry
        // reads these settings.
        engine.money.settings = readEconomy()
        engine.leaderboards.onFailure = { spec, e ->
            logger.warning("Leaderboard ${spec.key} could not read the saved scores: $e")
        }
        // When the engine disables a script, the holograms are reconciled so that they match the
        // new disabled state.
        engine.onDisabled = { reconcileHolograms() }
        // Starts after 1 tick and repeats every tick. timers is assigned later in onEnable, but
        // the first run comes only after onEnable has returned.
        server.scheduler.runTaskTimer(this, Runnable {
            // Only engine.tick and timers.tick fall inside the measured span; tracker.tick runs
            // after the observer is called.
            val start = System.nanoTime()
            engine.tick()
            timers.tick()
            tickObserver?.invoke(System.nanoTime() - start)
            tracker.tick()
        }, 1L, 1L)

        server.pluginManager.registerEvents(object : Listener {
            // LOWEST priority runs before other listeners, so the engine knows the player before
            // they react to the join.
            @EventHandler(priority = EventPriority.LOWEST) fun onJoin(e: PlayerJoinEvent) {
                engine.playerJoined(e.player.uniqueId)
                saved.rememberName(e.player.uniqueId, e.player.name)
            }
            // MONITOR runs after every other listener, so the quit reaches the engine last.
            @EventHandler(priority = EventPriority.MONITOR) fun onQuit(e: PlayerQuitEvent) {
                playerQuit(e.player.uniqueId)
            }
        }, this)
        // Any players already online (reload without restart) join now.
        for (p in server.onlinePlayers) {
            // Treated exactly like a join event for each online player.
            engine.playerJoined(p.uniqueId)
            saved.rememberName(p.uniqueId, p.name)
        }
        // Tracks launched projectiles so shutdown can remove those still in flight.
        server.pluginManager.registerEvents(tracker, this)
        // Each adapter is registered as its own Bukkit listener.
        server.pluginManager.registerEvents(holograms, this)
        server.pluginManager.registerEvents(regions, this)
        server.pluginManager.registerEvents(menus, this)
        // Places players who are already online into regions, as a join would.
        for (p in server.onlinePlayers) regions.place(p)
        // Selection outlines are redrawn every half second.
        server.scheduler.runTaskTimer(this, Runnable { regions.showSelections() }, 20L, 10L)
        // Built and registered here; the world scan waits for the deferred startup task.
        spawns = SpawnGuard { engine }
        server.pluginManager.registerEvents(spawns, this)

        // One JSON block definition per shipped block, loaded from classpath
        // resources.
        val types = executors.types + TRIGGERS.keys + SCHEDULED_TRIGGERS +
            REGION_TRIGGERS + MENU_TRIGGERS + WORLDGUARD_TRIGGERS
        // checkNotNull throws with the missing path, so onEnable stops at the first block type
        // that has no definition file.
        val defs = types.map { type ->
            val stream = checkNotNull(getResource("blocks/$type.json")) {
                "missing block definition blocks/$type.json"
            }
            // use closes the reader once the text has been read.
            GraphJson.parseBlockDef(stream.bufferedReader().use { it.readText() })
        }
        // Every executor type and trigger type now has a definition in the registry.
        blocks = BlockRegistry(defs)

        // The registry checks scripts against the running Minecraft version, the regions, the
        // integrations, the registries and the engine's explosion power cap when they load.
        scripts = ScriptRegistry(
            blocks,
            ServerVersion.parse(server.minecraftVersion),
            saved,
            PaperCommands,
            explosionMaxPower = engine.limits.explosionMaxPower,
            regionCheck = regionBook,
            integrations = integrations,
            worldGuardRegions = WorldGuardRegions(integrations),
            moneyProblem = { engine.money.problem(vaultProblem()) },
            registryCheck = PaperRegistries,
        )

        // Registered only once the script registry exists, just before the router is built.
        server.pluginManager.registerEvents(integrations, this)
        // Polls WorldGuard every 100 ticks, with the first poll 100 ticks after enable.
        server.scheduler.runTaskTimer(this, Runnable { integrations.pollWorldGuard() }, 100L, 100L)
        // Built after the scripts registry; applyLoads calls router.update, so no reload may run
        // before this line.
        router = EventRouter(PaperListenerHost(this, EventDispatch(this)))
        // Timers get the first loaded world's name, or null when no world is loaded.
        timers = TimerScheduler(router, engine, { server.worlds.firstOrNull()?.name })
        // runTask defers this to the next server tick, after onEnable has returned and the other
        // plugins have been enabled.
        server.scheduler.runTask(this, Runnable {
            spawns.scan(server.worlds)
            integrations.refresh()
            // Each integration is logged as ready with its version, installed but not ready with
            // its problem, or not installed.
            logger.info("Integrations: " + integrations.states().joinToString(", ") { s ->
                s.name + when {
                    s.ready -> " ${s.version} (ready)"
                    s.installed -> " ${s.version} (not ready: ${s.problem})"
                    else -> " not installed"
                }
            })
            // Players already online are placed in WorldGuard regions now.
            for (p in server.onlinePlayers) integrations.place(p)
            // The economy description uses the name of the economy integration, which can be null.
            logger.info(engine.money.describe(integrations.economy?.economyName))
            // Scripts load only after integrations.refresh above, with the reload summary sent to
            // the console.
            reloadScripts(server.consoleSender)
            // Holograms are scanned after the scripts load, so the script registry is already
            // filled.
            holograms.scan(server.worlds)
        })

        // Announces readiness right away, while the deferred task above has not run yet.
        logger.info("Cube Code is ready on Minecraft ${server.minecraftVersion}. /servereditor lists the commands.")
        // A missing or blank relay-url leaves link null, so linking stays off.
        startLink(config.getString("link.relay-url"))

        // Runs last, after every registration.
        SelfTest.startIfRequested(this)
    }

    /**
     * Each step is guarded, so a startup that failed partway does not touch fields that were never
     * assigned.
     */
    override fun onDisable() {
        // The relay client is closed before the engine shuts down.
        link?.close()
        link = null
        // Nothing to shut down when startup never got this far.
        if (::io.isInitialized) {
        // Waiting runs get their "if canceled" parts within a time limit;
        // the rest are skipped.
        if (::engine.isInitialized) {
            // shutdown returns two counts: waiting runs that did their canceled part and runs that
            // went over the time limit.
            val (interrupted, abandoned) = engine.shutdown()
            if (interrupted > 0) logger.info(
                "Shutdown: $interrupted waiting run${if (interrupted == 1) "" else "s"} did their “If this run is canceled” part",
            )
            if (abandoned > 0) logger.warning(
                "Shutdown: $abandoned waiting run${if (abandoned == 1) "" else "s"} skipped their “If this run is canceled” part " +
                    "(over ${engine.limits.shutdownInterruptMillis} ms, limits.shutdown-if-interrupted-ms)",
            )
            // The count is read before tracker.shutdown so that the log can report how many
            // entities were removed.
            val removed = tracker.inFlight.size
            tracker.shutdown()
            if (removed > 0) logger.info("Shutdown: removed $removed launched entities still in flight")
        }
        // shutdown lets queued writes finish but accepts no new ones; awaitTermination then waits
        // at most 10 seconds.
        io.shutdown()
        if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
            logger.severe("Saved variables were still being written after 10 seconds; the last changes may be lost")
        }
        // The store is closed even after a timeout, so any writes still pending at that point are
        // lost, as the log line warns.
        store.close()
        }
    }

    /**
     * Each key falls back to the matching default in Limits(). Second-based keys are converted:
     * window-seconds times 20 gives ticks (30 becomes 600) and merge-window-seconds times 1000
     * gives milliseconds. The defaults are first divided back into seconds. errors.buffer-size
     * falls back to the older error-buffer-size key, and a negative click debounce is clamped to
     * 0.
     */
    private fun readLimits() = Limits(
        instructionsPerRun = config.getInt("limits.instructions-per-run", Limits().instructionsPerRun),
        instructionsPerTick = config.getInt("limits.instructions-per-tick", Limits().instructionsPerTick),
        loopIterations = config.getInt("limits.loop-iterations", Limits().loopIterations),
        deferredPerScript = config.getInt("limits.deferred-runs-per-script", Limits().deferredPerScript),
        interruptInstructions = config.getInt("limits.instructions-if-interrupted", Limits().interruptInstructions),
        interruptPerTick = config.getInt("limits.if-interrupted-per-tick", Limits().interruptPerTick),
        shutdownInterruptMillis = config.getLong("limits.shutdown-if-interrupted-ms", Limits().shutdownInterruptMillis),
        entitiesPerScript = config.getInt("limits.entities-per-script", Limits().entitiesPerScript),
        entitiesTotal = config.getInt("limits.entities-total", Limits().entitiesTotal),
        spawnsPerTick = config.getInt("limits.entity-spawns-per-tick", Limits().spawnsPerTick),
        itemDropsPerTick = config.getInt("limits.item-drops-per-tick", Limits().itemDropsPerTick),
        liveRunsPerScript = config.getInt("limits.live-runs-per-script", Limits().liveRunsPerScript),
        liveRunsPerPlayer = config.getInt("limits.live-runs-per-player", Limits().liveRunsPerPlayer),
        explosionMaxPower = config.getDouble("limits.explosion-max-power", Limits().explosionMaxPower),
        explosionsPerTick = config.getInt("limits.explosions-per-tick", Limits().explosionsPerTick),
        autoDisableHits = config.getInt("auto-disable.hits", Limits().autoDisableHits),
        autoDisableWindowTicks = config.getLong("auto-disable.window-seconds", Limits().autoDisableWindowTicks / 20) * 20,
        errorBuffer = config.getInt("errors.buffer-size", config.getInt("error-buffer-size", Limits().errorBuffer)),
        errorMergeMillis = config.getLong("errors.merge-window-seconds", Limits().errorMergeMillis / 1000) * 1000,
        consoleErrorsPerMinute = config.getInt("errors.console-lines-per-minute", Limits().consoleErrorsPerMinute),
        menuClickDebounceMillis = config.getLong("menus.click-debounce-ms", Limits().menuClickDebounceMillis).coerceAtLeast(0),
    )

    // --- reload / load --------------------------------------------------

    internal fun reloadScripts(sender: CommandSender?, cancelOld: Boolean = false): Pair<List<LoadResult>, List<Component>> {
        // The same as reloadAll, but the list of canceled runs is dropped.
        val (results, lines) = reloadAll(sender, cancelOld)
        return results to lines
    }

    /** Re-scans the scripts folder, applies the results and sends the
     *  summary lines to the sender, if any. */
    internal fun reloadAll(sender: CommandSender?, cancelOld: Boolean): Triple<List<LoadResult>, List<Component>, List<Run>> {
        // mkdirs creates the scripts folder on first run, so loadDir always has a folder to read.
        val dir = File(dataFolder, "scripts").also { it.mkdirs() }
        // Refreshed first so that load checks which depend on integrations see their current
        // state.
        integrations.refresh()
        // results holds one entry per script file found, which the pruning below depends on.
        val results = scripts.loadDir(dir)
        // A file that is gone must not keep showing as failing.
        loadFailures.keys.retainAll(results.map { it.id }.toSet())
        // lastIssues is pruned in the same way, so lastLoads forgets deleted files.
        lastIssues.keys.retainAll(results.map { it.id }.toSet())
        // The summary needs the canceled runs and re-enabled ids, so loads are applied before the
        // message is built.
        val (canceled, reenabled) = applyLoads(results, cancelOld)
        // Senders other than players, such as the console, get the wide layout.
        val lines = Messages.reload(results, scripts.loaded.size, wide = sender !is Player,
            engine.live(), canceled, disabledById(), reenabled)
        // A null sender, as from loadOne callers, gets no message, but the lines are still
        // returned.
        sender?.let { send(it, lines) }
        return Triple(results, lines, canceled)
    }

    /** Applies load results to the router and the engine. Returns the runs
     *  canceled plus the scripts re-enabled because a changed file loaded. */
    private fun applyLoads(results: List<LoadResult>, cancelOld: Boolean): Pair<List<Run>, Set<String>> {
        // The router is updated first, so triggers follow the new set of loaded scripts.
        router.update(scripts.loaded)
        // The && means enable is called only for changed results: a changed file clears a disabled
        // state, while an unchanged reload leaves it as it is.
        val reenabled = results.filter { it.changed && engine.enable(it.id) }.map { it.id }.toSet()
        // Disabled records for scripts that no longer exist are forgotten.
        engine.disabled().map { it.scriptId }
            .filter { scripts.current(it) == null }
            .forEach(engine::forget)
        // Runs cancelled for changed scripts, plus older-version runs when cancelOld is set. This
        // needs every changed result to carry a current script.
        val canceled = results.filter { it.changed }
            .flatMap { engine.applied(it.current!!) } +
            if (cancelOld) engine.cancelOlder { scripts.current(it)?.version } else emptyList()
        // Menus belonging to scripts that are no longer current are closed.
        engine.closeMenusOfRemoved { scripts.current(it) != null }
        // A renamed script carries its state over to the new id.
        for (r in results) {
            // Only results with renamedFrom set move cooldowns, versions and timers to the new id.
            val from = r.renamedFrom ?: continue
            engine.renameScript(from, r.id)
            timers.rename(from, r.id)
            logger.info(
                "Script '$from' was renamed to '${r.id}': its version numbers, " +
                    "cooldowns, timers and holograms moved to the new name",
            )
        }
        // Reconciled after renames and cancels, so holograms follow the final script ids.
        reconcileHolograms()
        for (r in results) {
            // A successful load clears the failure record for that id, and a failed one replaces
            // it with the newest result.
            if (r.ok) loadFailures -= r.id else loadFailures[r.id] = r
            // An unchanged healthy reload keeps the earlier record when that
            // one was healthy too.
            lastIssues[r.id] =
                if (r.ok && !r.changed && lastIssues[r.id]?.ok ?: false) lastIssues[r.id]!! else r
            // Extra parse detail is logged only at the fine level.
            r.parseDetail?.let { logger.fine("${r.id}.json: $it") }
        }
        return canceled to reenabled
    }

    /** Whether holograms are wanted for this spec: only while the script is
     *  current, enabled, and still carries the leaderboard hologram block. */
    internal fun hologramWanted(spec: HologramSpec): Boolean {
        // A script that is not current wants no hologram.
        val script = scripts.current(spec.scriptId) ?: return false
        // A disabled script wants none either, even though its blocks are still loaded.
        if (engine.isDisabled(spec.scriptId)) return false
        // The block id must still exist and must still be a leaderboard_hologram, so a block
        // changed to another type loses its hologram.
        return script.script.blocks.any { it.id == spec.blockId && it.type == "leaderboard_hologram" }
    }

    /** Brings the leaderboard holograms in line with the current scripts. */
    private fun reconcileHolograms() {
        engine.leaderboards.reconcile(HologramKept(this))
    }

    /** Loads a single script from its text and applies it. */
    internal fun loadOne(id: String, text: String): LoadResult {
        // Integrations are refreshed first so the load sees their current state.
        integrations.refresh()
        // Unlike reloadAll, this does not prune loadFailures or lastIssues; applyLoads only
        // records this one result.
        val r = scripts.load(id, text)
        applyLoads(listOf(r), cancelOld = false)
        return r
    }

    /**
     * Passing an empty list to applyLoads still updates the router, forgets disabled records for
     * scripts that are gone, closes their menus and reconciles holograms.
     */
    internal fun unloadOne(id: String) {
        scripts.unload(id)
        applyLoads(emptyList(), cancelOld = false)
        // Both records are dropped by hand because applyLoads gets no result for the removed id.
        loadFailures.remove(id)
        lastIssues.remove(id)
    }

    /** The last load result for every loaded or remembered script. */
    internal fun lastLoads(): Map<String, LoadResult?> =
        (scripts.loaded.map(LoadedScript::id) + lastIssues.keys).distinct()
            .associateWith { lastIssues[it] }

    // --- remote-editor link --------------------------------------------

    /** Starts (or restarts) the relay client. A blank or unset relay URL
     *  leaves linking off. */
    internal fun startLink(relayUrl: String?) {
        // The old client is always closed first, so calling this with a blank URL turns linking
        // off.
        link?.close()
        link = null
        if (relayUrl.isNullOrBlank()) return
        // The client gets the token file, the scripts folder, a host bound to this plugin and both
        // version strings.
        link = LinkClient(
            relayUrl,
            TokenStore(File(dataFolder, "link-token.json")),
            ScriptFiles(File(dataFolder, "scripts")),
            PaperLinkHost(this),
            pluginVersion = pluginMeta.version,
            minecraftVersion = server.minecraftVersion,
            mainThread = { task -> if (isEnabled) server.scheduler.runTask(this, task) },
            log = object : LinkLog {
                // Link info messages go to the normal log.
                override fun info(message: String) = logger.info(message)
                // Link debug messages appear only at the fine level.
                override fun debug(message: String) = logger.fine(message)
            },
        )
        // start runs before the status check below, so an error already known at start is logged
        // at once.
        link?.start()
        // An error known right after starting is reported at once.
        link?.status?.lastError?.let { error ->
            logger.info("Linking is off ($error): fix it in plugins/server-editor/config.yml, then restart the server.")
        }
    }

    /**
     * associateBy keeps the last record when one id appears more than once.
     */
    private fun disabledById() = engine.disabled().associateBy { it.scriptId }

    /** Ids of loaded scripts whose triggers or blocks name the region, sorted. */
    internal fun scriptsUsingRegion(name: String): List<String> =
        scripts.loaded.filter { s ->
            (s.script.triggers.map { it.type to it.inputs } + s.script.blocks.map { it.type to it.inputs })
                .any { (type, inputs) -> namesRegion(type, inputs, name) }
        }.map { it.id }.sorted()

    /** Whether one node has a region-name input whose literal text is the name. */
    private fun namesRegion(type: String, inputs: Map<String, Value>, name: String): Boolean {
        // An unknown block type is treated as not naming the region.
        val def = blocks.get(type) ?: return false
        // Only inputs flagged namesOwnRegion count, and only when the literal is a JSON string
        // that equals the name exactly, case included; numbers and non-literal inputs never match.
        return def.inputs.any {
            it.namesOwnRegion && (inputs[it.key]?.literal as? JsonPrimitive)
                ?.takeIf { v -> v.isString }?.content == name
        }
    }

    /** Scripts that failed to load because they name this unknown region, sorted. */
    internal fun waitingForRegion(name: String): List<String> =
        loadFailures.values
            .filter { r -> r.issues.any { it.code == IssueCode.UNKNOWN_REGION && "'$name'" in it.message } }
            .map { it.id }
            .sorted()

    // --- events ----------------------------------------------------------

    /** Hands the player's departure to the engine and returns its result. */
    internal fun playerQuit(player: UUID): List<Run> = engine.playerQuit(player)

    /** Load failures, the ten latest errors and the disabled scripts. */
    internal fun errorLines(wide: Boolean): List<Component> {
        // latest is read once, so the count and the ten shown lines come from the same list.
        val recent = engine.errors.latest()
        // For 14 errors, the first 10 are shown and 4 are reported as more.
        return Messages.errors(
            loadFailures.values.toList(), recent.take(10), recent.size - minOf(10, recent.size),
            wide, engine.disabled(),
        )
    }

    /**
     * Each component is sent as its own chat line.
     */
    private fun send(sender: CommandSender, lines: List<Component>) {
        lines.forEach { sender.sendMessage(it) }
    }

    /**
     * Handles raw Bukkit events: getValue throws for a type missing from TRIGGERS, and read
     * returns null for events that should fire nothing.
     */
    internal fun dispatch(type: String, event: Event) {
        @Suppress("UNCHECKED_CAST")
        val binding = TRIGGERS.getValue(type) as TriggerBinding<Event>
        binding.read(event)?.let { dispatch(type, it) }
    }

    /** Starts a run for every subscriber that matches the fired event and
     *  may use it. */
    internal fun dispatch(type: String, fired: Fired): List<Run> {
        // Only subscribers whose filters match the fired event are considered.
        val matching = router.subscribers(type).filter { fired.matches(it.filters) }
        // Returning before consume leaves events that no script matched untouched.
        if (matching.isEmpty()) return emptyList()
        // Consumed as soon as any subscriber matches, even when access denies them all below.
        fired.consume()
        val allowed = matching.filter { fired.access(it.filters) }
        // engine.trigger may return null, so runs can be fewer than the allowed subscribers.
        val runs = try {
            allowed.mapNotNull { engine.trigger(it.script, it.trigger, fired.provided, fired.world, fired.event) }
        } finally {
            // finish runs in finally, so it happens even when a trigger throws.
            fired.event?.finish()
        }
        // Matched but with none allowed means access was refused, which denied reports.
        if (allowed.isEmpty()) {
            fired.denied()
        } else if (runs.isEmpty() && allowed.all { engine.isDisabled(it.script.id) }) {
            // Every script that would have handled it is disabled.
            fired.off(allowed.map { it.script.id }.distinct().sorted())
        }
        // Only runs that actually started are returned.
        return runs
    }

    /**
     * Returning true every time keeps Bukkit from printing the usage line from plugin.yml.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        when (args.firstOrNull()) {
            "reload" -> when (args.getOrNull(1)) {
                // A bare reload keeps older runs, while reload cancel also cancels runs of older
                // script versions.
                null -> reloadScripts(sender)
                "cancel" -> reloadScripts(sender, cancelOld = true)
                else -> send(sender, Messages.help(args.joinToString(" ")))
            }
            "runs" -> send(sender, Messages.runs(engine.live(), engine.now,
                { scripts.current(it)?.version }, disabledById(), engine.queuedCleanups(), engine.limits))
            "debug" -> debug(sender, args.getOrNull(1))
            "link" -> link(sender, args.getOrNull(1))
            "status" -> send(sender, Messages.linkStatus(link?.status, wide = sender !is Player))
            "unlink" -> unlink(sender)
            "errors" -> send(sender, errorLines(wide = sender !is Player))
            "wand" -> regions.giveWand(sender)
            "region" -> regions.command(sender, args.drop(1))
            "enable" -> enable(sender, args.getOrNull(1))
            "resetvar" -> resetVar(sender, args)
            "money" -> money(sender, args.drop(1))
            "holograms" -> send(sender, Messages.holograms(engine.leaderboards.all()))
            // No arguments at all shows the plain help.
            null, "help" -> send(sender, Messages.help())
            // Unknown subcommands get help that names them.
            else -> send(sender, Messages.help(args.first()))
        }
        // Unknown input is answered with help, never with false.
        return true
    }

    /** Re-enables a disabled script. */
    internal fun enable(sender: CommandSender, id: String?) {
        // The message is returned with the early return, which ends the method.
        if (id == null) return sender.sendMessage(Messages.enableUsage())
        sender.sendMessage(
            if (engine.enable(id)) Messages.enableDone(id)
            else Messages.enableNotDisabled(id, loaded = scripts.current(id) != null),
        )
    }

    /**
     * The command sets a single debug flag on the platform for the whole server.
     */
    internal fun debug(sender: CommandSender, arg: String?) {
        when (arg) {
            "on", "off" -> {
                // Any argument other than on or off, including case variants, goes to the usage
                // branch.
                platform.debugMode = arg == "on"
                // The change is always logged with the sender's name; only players get a chat
                // reply, since the console already sees the log line.
                logger.info("Debug mode ${if (platform.debugMode) "on" else "off"} (${sender.name})")
                if (sender is Player) sender.sendMessage(Messages.debugMode(platform.debugMode))
            }
            // With no argument, the current mode is shown.
            null -> sender.sendMessage(Messages.debugMode(platform.debugMode))
            else -> sender.sendMessage(Messages.debugUsage())
        }
    }

    private fun link(sender: CommandSender, code: String?) {
        // Without a relay client there is nothing to pair with.
        val client = link ?: return sender.sendMessage(Messages.linkOff())
        // Codes that do not match the pairing pattern never reach the relay.
        if (code == null || !Link.PAIRING_CODE.matches(code)) {
            return send(sender, Messages.linkUsage())
        }
        // A null relay display shows as an empty string.
        sender.sendMessage(Messages.linkStarted(client.relayDisplay ?: ""))
        // The outcome callback goes through tell, which moves the reply onto the main thread.
        client.link(code) { outcome -> tell(sender, Messages.linkOutcome(outcome)) }
    }

    private fun unlink(sender: CommandSender) {
        val client = link ?: return sender.sendMessage(Messages.linkOff())
        // The unlink outcome is delivered through tell in the same way.
        client.unlink { outcome -> tell(sender, Messages.linkOutcome(outcome)) }
    }

    private fun tell(sender: CommandSender, lines: List<Component>) {
        // Once disabled, the plugin cannot schedule tasks, so the reply is dropped.
        if (!isEnabled) return
        server.scheduler.runTask(this, Runnable {
            // Checked when the task runs: a player who has left gets nothing, while the console is
            // always answered.
            if (sender !is Player || sender.isOnline) send(sender, lines)
        })
    }

    // --- money ------------------------------------------------------------

    internal fun money(sender: CommandSender, args: List<String>) {
        // A name is required. With no operation, the player's balance is shown.
        val name = args.getOrNull(0) ?: return sender.sendMessage(Messages.moneyUsage())
        // op is optional, so a null op with a null amount passes the check below and just prints
        // the balance.
        val op = args.getOrNull(1)
        // A missing or non-numeric amount becomes null.
        val amount = args.getOrNull(2)?.toDoubleOrNull()
        // Any op other than give, take or set, or any amount that Money.validAmount rejects, gets
        // the usage message.
        if (op != null && (op !in setOf("give", "take", "set") ||
                amount == null || !Money.validAmount(amount))) {
            return sender.sendMessage(Messages.moneyUsage())
        }
        // Online by name, else a known offline player (hasPlayedBefore).
        val online = server.getPlayerExact(name)
        // getOfflinePlayerIfCached only consults the server's cache, and hasPlayedBefore keeps out
        // players who never joined.
        val player = online ?: server.getOfflinePlayerIfCached(name)
            ?.takeIf { it.hasPlayedBefore() }
            ?: return sender.sendMessage(Messages.moneyUnknownPlayer(name))

        // The balance is retried while the player's saved data is still loading; triesLeft bounds
        // how many times.
        fun attempt(op: String?, who: PlayerValue, amount: Double?, triesLeft: Int) {
            // No economy host means nothing can be shown; the message explains the Vault setup.
            val economy = engine.money.host() ?: return sender.sendMessage(
                Messages.moneyUnavailable(
                    "config.yml says economy mode vault, and Vault or an economy plugin is not running. " +
                        "Install both, or set economy.mode to auto, then restart.",
                ),
            )
            // give and set return a refusal text or null. take checks the balance first, so a
            // short account gets the text and nothing is withdrawn. The balance line is sent after
            // a refusal as well.
            try {
                // "take" checks the balance first, so nothing is taken from an
                // account that cannot cover it.
                val refused = when (op) {
                    "give" -> economy.deposit(who, amount!!)
                    "take" -> if (economy.balance(who) >= amount!! && economy.withdraw(who, amount)) null
                        else "${who.name} has less than ${Values.display(NumberValue(amount))}; nothing was taken"
                    "set" -> economy.set(who, amount!!)
                    else -> null
                }
                refused?.let { sender.sendMessage(Messages.moneyRefused(it)) }
                sender.sendMessage(Messages.moneyBalance(
                    who.name, Values.display(NumberValue(economy.balance(who))),
                    engine.money.settings.currency, engine.money.provider ?: "no",
                ))
            } catch (e: PlayerDataNotLoaded) {
                // The player's saved data is still loading: try again shortly.
                if (triesLeft <= 0) return sender.sendMessage(
                    Messages.moneyUnavailable("${who.name}'s saved values did not load in time. Try again in a moment."),
                )
                // Each retry waits 2 ticks. Starting at 100 tries, that is up to 200 ticks, about
                // 10 seconds at 20 ticks per second.
                server.scheduler.runTaskLater(this, Runnable {
                    attempt(op, who, amount, triesLeft - 1)
                }, 2L)
            }
        }

        // An offline player can have a null name, so the typed name is used instead.
        attempt(op, PlayerValue(player.uniqueId, player.name ?: name), amount, triesLeft = 100)
    }

    /**
     * Bad values never stop startup: an unknown mode falls back to auto, a blank currency to
     * coins, and an invalid starting balance to 0.
     */
    private fun readEconomy() = EconomySettings(
        mode = EconomyMode.parse(config.getString("economy.mode", "auto")) ?: run {
            logger.warning(
                "config.yml: economy.mode '${config.getString("economy.mode")}' is not auto, internal or vault; using auto. " +
                    "Fix it in config.yml and restart.",
            )
            // The warning above already names the bad value, so the fallback is silent here.
            EconomyMode.AUTO
        },
        currency = config.getString("economy.currency")?.takeIf { it.isNotBlank() } ?: "coins",
        startingBalance = config.getDouble("economy.starting-balance", 0.0).let { if (Money.validAmount(it)) it else 0.0 },
    )

    /** Why the Vault economy cannot be used, as one full sentence. */
    private fun vaultProblem(): String {
        // Looks up the Vault entry by its exact name in the integration states.
        val state = integrations.states().firstOrNull { it.name == "Vault" }
        // Missing or not installed gives install advice. Otherwise the integration's own problem
        // is used, or a not-started text when it has none.
        return if (state == null || !state.installed) {
            "Vault is not installed on this server. " +
                "Install Vault and an economy plugin (for example EssentialsX), " +
                "or set economy mode to auto in config.yml, then restart."
        } else {
            state.problem ?: IntegrationTexts.notStarted("Vault")
        }
    }

    // --- saved variables --------------------------------------------------

    private fun resetVar(sender: CommandSender, args: Array<String>) {
        // Only the exact words player or global are accepted as a scope.
        val scope = when (args.getOrNull(1)) {
            "player" -> VarScope.PLAYER
            "global" -> VarScope.GLOBAL
            else -> null
        }
        // The name is checked before the scope, but both missing cases show the same usage
        // message.
        val name = args.getOrNull(2)
            ?: return sender.sendMessage(Messages.resetUsage())
        if (scope == null) return sender.sendMessage(Messages.resetUsage())
        val word = scope.name.lowercase()
        // reset returns null when nothing was stored under that name; otherwise its result goes
        // into the done message.
        val removed = saved.reset(scope, name)
        if (removed == null) sender.sendMessage(Messages.resetNothing(word, name))
        else send(sender, Messages.resetDone(word, name, removed))
    }

    /**
     * Matching is by case-sensitive prefix, except for money player names, which ignore case.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<String>): List<String> =
        when {
            // Only the first argument's subcommands are offered here.
            args.size == 1 -> listOf(
                "reload", "runs", "errors", "holograms", "wand", "region", "enable", "resetvar", "money",
                "link", "unlink", "status", "debug", "help",
            ).filter { it.startsWith(args[0]) }
            // Region arguments at any depth are handed to the region adapter.
            args.firstOrNull() == "region" -> regions.tabComplete(args.drop(1))
            args.size == 2 && args[0] == "debug" -> listOf("on", "off").filter { it.startsWith(args[1]) }
            args.size == 2 && args[0] == "reload" -> listOf("cancel").filter { it.startsWith(args[1]) }
            args.size == 2 && args[0] == "resetvar" -> listOf("player", "global").filter { it.startsWith(args[1]) }
            // Money completes the names of online players.
            args.size == 2 && args[0] == "money" ->
                server.onlinePlayers.map { it.name }
                    .filter { it.lowercase().startsWith(args[1].lowercase()) }
                    .sorted()
            // Only the operations money accepts are offered.
            args.size == 3 && args[0] == "money" ->
                listOf("give", "take", "set").filter { it.startsWith(args[2]) }
            // enable completes ids the console can actually enable: the
            // disabled ones when any exist, every loaded script otherwise.
            args.size == 2 && args[0] == "enable" -> {
                // Disabled ids are offered first; loaded ids are offered only when no disabled id
                // matches the prefix.
                val disabled = engine.disabled().map { it.scriptId }
                    .filter { it.startsWith(args[1]) }.sorted()
                disabled.ifEmpty {
                    scripts.loaded.map { it.id }.filter { it.startsWith(args[1]) }.sorted()
                }
            }
            // Names the scope has stored plus the names current scripts declare.
            args.size == 3 && args[0] == "resetvar" -> {
                // Any second argument other than global falls back to the player scope.
                val scope = if (args[1] == "global") VarScope.GLOBAL else VarScope.PLAYER
                // Declared names are included even before any value has been stored under them.
                val declared = scripts.loaded.flatMap { it.script.variables }
                    .filter { it.scope == scope }.map { it.name }
                (saved.storedNames(scope) + declared).distinct()
                    .filter { it.startsWith(args[2]) }.sorted()
            }
            else -> emptyList()
        }
}
