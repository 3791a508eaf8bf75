package dev.servereditor.paper.integrations

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.EconomyHost
import dev.servereditor.engine.IntegrationCheck
import dev.servereditor.engine.IntegrationState
import dev.servereditor.engine.IntegrationTexts
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.NamedRegionTracker
import dev.servereditor.engine.PlaceholderHost
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RegionCheck
import dev.servereditor.engine.TextValue
import dev.servereditor.engine.TriggerFilters
import dev.servereditor.engine.WorldGuardHost
import dev.servereditor.graph.Integrations
import dev.servereditor.link.LinkReports
import dev.servereditor.paper.Fired
import dev.servereditor.protocol.RegionInfo

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.server.PluginDisableEvent
import org.bukkit.plugin.Plugin

/**
 * Connects to WorldGuard, PlaceholderAPI and Vault when they are present, and
 * turns player moves into WorldGuard region enter/leave fires.
 */
class PaperIntegrations(private val plugin: ServerEditorPlugin) : Listener, IntegrationCheck {

    private fun installed(name: String): Plugin? = plugin.server.pluginManager.getPlugin(name)

    var worldGuard: WorldGuardBridge? = null
        private set
    var placeholders: PlaceholderBridge? = null
        private set
    var economy: VaultBridge? = null
        private set

    /**
     * (Re)connect every integration whose plugin is installed and enabled, and
     * drop the ones whose plugin is not.
     */
    fun refresh() {
        val worldGuardPlugin = installed("WorldGuard").takeIf { it?.isEnabled == true }
        // An existing bridge is kept while WorldGuard stays enabled; a new one is made only when
        // none exists.
        worldGuard = worldGuardPlugin?.let { worldGuard ?: connect("WorldGuard") { WorldGuardBridge() } }

        val placeholderPlugin = installed("PlaceholderAPI").takeIf { it?.isEnabled == true }
        if (placeholderPlugin == null) {
            placeholders = null
        } else if (placeholders == null) {
            placeholders = connect("PlaceholderAPI") {
                PlaceholderBridge(plugin) { params, player -> plugin.engine.variablePlaceholder(params, player, plugin.scripts.loaded) }
            }
            // The bridge is kept even when registration is refused; only a warning is logged.
            if (placeholders?.register() == false) warn("PlaceholderAPI did not accept the servereditor expansion; %servereditor_...% placeholders will not work")
        }

        val vault = installed("Vault").takeIf { it?.isEnabled == true }
        // Unlike WorldGuard, Vault is looked up anew on every refresh.
        economy = vault?.let { connect("Vault") { VaultBridge.find(plugin.server) } }

        placeholders?.cache?.clear()
    }

    var warn: (String) -> Unit = { plugin.logger.warning(it) }

    /**
     * Bind a dependency, logging rather than propagating a failure.
     */
    private fun <T> connect(name: String, make: () -> T?): T? = try {
        make()
    } catch (t: Throwable) {
        // Catching Throwable also catches linkage errors such as NoClassDefFoundError, which
        // exceptions alone would miss.
        warn("Could not connect to $name (${t.javaClass.simpleName}: ${t.message}); its blocks will not load")
        null
    }

    // -- integration states ---------------------------------------------------

    override fun state(name: String): IntegrationState {
        val p = installed(name) ?: return IntegrationState.absent(name)
        val version = p.pluginMeta.version
        if (!p.isEnabled) {
            // WorldGuard gets its own explanation: it needs WorldEdit to start.
            val explanation = if (name == "WorldGuard") {
                IntegrationTexts.WORLDGUARD_NOT_STARTED
            } else {
                IntegrationTexts.notStarted(name)
            }
            return IntegrationState(name, true, false, version, explanation)
        }
        val usable = when (name) {
            "WorldGuard" -> worldGuard != null
            "PlaceholderAPI" -> placeholders != null
            "Vault" -> economy != null
            else -> false
        }
        val problem = when {
            usable -> null
            // An enabled Vault with no bridge gets the no-economy text instead of the generic
            // connection failure.
            name == "Vault" -> IntegrationTexts.VAULT_NO_ECONOMY
            else -> "server-editor could not connect to $name; see the server log."
        }
        return IntegrationState(name, true, usable, version, problem)
    }

    fun states(): List<IntegrationState> = Integrations.NAMES.map(::state)

    /** A region check backed by WorldGuard, or null when WorldGuard is not connected. */
    fun worldGuardRegions(): RegionCheck? {
        val bridge = worldGuard ?: return null
        return RegionCheck { name -> bridge.exists(name) }
    }

    // -- provider churn ------------------------------------------------------

    @EventHandler
    fun onPluginDisable(e: PluginDisableEvent) {
        when (e.plugin.name) {
            "WorldGuard" -> {
                worldGuard = null
                // Memberships recorded through the old bridge are dropped with it.
                wgTracker.clear()
            }
            "Vault" -> economy = null
            "PlaceholderAPI" -> placeholders = null
        }
    }

    // -- regions ---------------------------------------------------------------

    /**
     * Every region: the plugin's own ones followed by WorldGuard's.
     */
    fun regionList(): List<RegionInfo> = LinkReports.ownRegions(plugin.regionBook.all()) + worldGuardRegionList()

    private fun worldGuardRegionList(): List<RegionInfo> = try {
        worldGuard?.regions() ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    private val regionListeners = CopyOnWriteArrayList<(List<RegionInfo>) -> Unit>()

    /**
     * Be told whenever the region set changes.
     *
     * The returned handle unsubscribes.
     */
    fun subscribeRegions(listener: (List<RegionInfo>) -> Unit): AutoCloseable {
        regionListeners.add(listener)
        return AutoCloseable { regionListeners.remove(listener) }
    }

    /** Send the current region list to every subscriber. */
    fun regionsChanged() {
        // Nothing is built when no one listens.
        if (regionListeners.isEmpty()) return
        val regions = regionList()
        regionListeners.forEach { it(regions) }
    }

    private var lastWorldGuard: List<RegionInfo>? = null

    /**
     * Watch WorldGuard for region changes made outside the editor.
     *
     * The first observation is only a baseline: comparing it to nothing would
     * mark every region as "just added".
     */
    fun pollWorldGuard() {
        if (regionListeners.isEmpty() || worldGuard == null) return
        // Sorting by world then name makes the comparison ignore the order WorldGuard lists
        // regions in.
        val now = worldGuardRegionList().sortedWith(compareBy({ it.world }, { it.name }))
        if (now == lastWorldGuard) return
        // The first poll only records a baseline and notifies no one; later polls notify only when
        // the sorted list differs.
        val baselined = lastWorldGuard != null
        lastWorldGuard = now
        if (baselined) regionsChanged()
    }

    // -- WorldGuard region transitions ---------------------------------------

    /**
     * The lower-cased WorldGuard region names that enter/leave triggers filter on.
     */
    private fun watched(): Set<String> {
        val names = mutableSetOf<String>()
        // Enter and leave subscriptions share one name set; filters whose "region" is not text are
        // ignored.
        for (subscription in plugin.router.subscribers(ENTERS) + plugin.router.subscribers(LEAVES)) {
            (subscription.filters["region"] as? TextValue)?.value?.let { names += it.lowercase() }
        }
        return names
    }

    /**
     * Only a change of block counts: moving from x 10.2 to 10.8 stays in block 10 and turning the
     * head moves nothing, so neither samples WorldGuard.
     */
    private fun blockChanged(from: Location, to: Location): Boolean =
        from.world != to.world ||
            from.blockX != to.blockX ||
            from.blockY != to.blockY ||
            from.blockZ != to.blockZ

    private val wgTracker = NamedRegionTracker()

    /**
     * MONITOR with ignoreCancelled sees only moves that survived every other plugin, so no
     * enter/leave fires for a move that was undone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(e: PlayerMoveEvent) {
        if (!blockChanged(e.from, e.to)) return

        // Transitions are worked out now, while the event's from and to are current; only the
        // dispatch waits.
        val changes = worldGuardTransitions(e.player.uniqueId, e.player.name, e.from, e.to)
        if (changes.isEmpty()) return

        // Dispatch on the next tick.
        plugin.server.scheduler.runTask(plugin, Runnable {
            changes.forEach { (type, fired) -> plugin.dispatch(type, fired) }
        })
    }

    /**
     * The enter/leave events a player's move makes, tracked per player.
     *
     * Only regions a trigger actually subscribes to are sampled: a server with
     * no WorldGuard trigger never asks WorldGuard about a player at all.
     */
    fun worldGuardTransitions(
        uuid: UUID,
        name: String,
        from: Location,
        to: Location,
    ): List<Pair<String, Fired>> {
        val bridge = worldGuard
        val regions = if (bridge == null) emptySet() else watched()
        // With nothing to watch, tracked state is dropped, so triggers added later start from an
        // empty tracker.
        if (bridge == null || regions.isEmpty()) {
            wgTracker.clear()
            return emptyList()
        }

        // The "from" regions are passed as a function, so WorldGuard is asked about them only if
        // the tracker calls it.
        val transition = wgTracker.moved(
            uuid,
            regionsAtWatched(bridge, regions, to),
            { regionsAtWatched(bridge, regions, from) },
            bridge::exists,
        )
        if (!transition.any) return emptyList()

        val who = PlayerValue(uuid, name)
        // The location is reduced to block coordinates: x 10.7 is sent as 10.0.
        val at = LocationValue(to.world!!.name, to.blockX.toDouble(), to.blockY.toDouble(), to.blockZ.toDouble())
        // Leaves come before enters, so crossing from one watched region into another fires the
        // leave first.
        return transition.left.map { LEAVES to fired(who, it, at) } +
            transition.entered.map { ENTERS to fired(who, it, at) }
    }

    /** Record the watched regions a joining player starts in. */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(e: PlayerJoinEvent) = place(e.player)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(e: PlayerQuitEvent) {
        // Dropping the player here keeps the tracker from growing with everyone who ever joined.
        wgTracker.forget(e.player.uniqueId)
    }

    /** Record where a player already stands, so their next move has a "from". */
    fun place(p: Player) {
        val bridge = worldGuard ?: return
        val watched = watched()
        if (watched.isEmpty()) return
        // Intersecting with lower-cased names means a region matches only if WorldGuard reports it
        // in that form.
        wgTracker.place(p.uniqueId, bridge.regionsAt(p.world.name, p.location.x, p.location.y, p.location.z).intersect(watched))
    }

    private fun regionsAtWatched(
        bridge: WorldGuardBridge,
        watched: Set<String>,
        l: Location,
    ): Set<String> = bridge.regionsAt(l.world!!.name, l.x, l.y, l.z).intersect(watched)

    // -- the bridges as engine interfaces --------------------------------------

    val worldGuardHost: WorldGuardHost? get() = worldGuard
    val placeholderHost: PlaceholderHost? get() = placeholders
    val economyHost: EconomyHost? get() = economy

    companion object {
        const val ENTERS = "player_enters_worldguard_region"
        const val LEAVES = "player_leaves_worldguard_region"

        /**
         * A region-transition fire whose filter matches on the region it carries.
         */
        fun fired(who: PlayerValue, region: String, at: LocationValue) = Fired(
            provided = mapOf("player" to who, "region" to TextValue(region), "location" to at),
            world = at.world,
            matches = { TriggerFilters.worldGuardRegion(it, region) },
        )
    }
}
