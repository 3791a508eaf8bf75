package dev.servereditor.paper.integrations

import dev.servereditor.engine.PlaceholderCache
import dev.servereditor.engine.PlaceholderHost
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.VariablePlaceholders
import java.util.UUID
import me.clip.placeholderapi.PlaceholderAPI
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.plugin.java.JavaPlugin

/**
 * The bridge to PlaceholderAPI. It works in both directions: [resolve] evaluates
 * PlaceholderAPI placeholders for the engine, and once [register] has succeeded
 * the `%servereditor_<name>%` expansion exposes the engine's variables to
 * PlaceholderAPI's own consumers. The variable is looked up by name on every
 * request.
 */
class PlaceholderBridge(
    private val owner: JavaPlugin,
    private val variable: (name: String, player: UUID?) -> String?,
) : PlaceholderHost {

    private var expansion: Expansion? = null

    /** Values last computed on the main thread, served to requests that
     *  PlaceholderAPI makes from other threads. */
    val cache = PlaceholderCache()

    override fun resolve(viewer: PlayerValue?, placeholder: String): String? {
        // Vault-style lookups take an OfflinePlayer. Prefer the online instance and fall back to
        // the offline record so placeholders still resolve for offline viewers. A null viewer is
        // passed to PlaceholderAPI as no player.
        val player = viewer?.let { Bukkit.getPlayer(it.uuid) ?: Bukkit.getOfflinePlayer(it.uuid) }
        val resolved = PlaceholderAPI.setPlaceholders(player, placeholder)
        // PAPI hands unknown placeholders back untouched rather than reporting
        // failure.
        return resolved.takeIf { it != placeholder }
    }

    /** Idempotent: a second call while already registered reports success rather
     *  than asking PlaceholderAPI to register the same expansion twice. */
    fun register(): Boolean {
        if (expansion != null) return true
        val created = Expansion()
        val ok = created.register()
        // The expansion is kept only on success, so a failed registration can be retried by
        // calling register again.
        if (ok) expansion = created
        return ok
    }

    fun unregister() {
        expansion?.unregister()
        expansion = null
        // Clearing the cache keeps a later registration from serving values computed before
        // unregistering.
        cache.clear()
    }

    private inner class Expansion : PlaceholderExpansion() {

        // Persisting keeps PlaceholderAPI from unregistering the expansion on
        // `/papi reload`.
        override fun persist(): Boolean = true

        // The expansion is part of this plugin, so there is nothing else to
        // check before registering.
        override fun canRegister(): Boolean = true

        override fun getIdentifier(): String = VariablePlaceholders.IDENTIFIER
        override fun getAuthor(): String = "server-editor"
        override fun getVersion(): String = owner.pluginMeta.version

        override fun onRequest(player: OfflinePlayer?, params: String): String? {
            val uuid = player?.uniqueId
            // Variables are only computed on the main thread. When PAPI calls
            // from another thread, schedule the computation there and answer
            // from the cache.
            if (Bukkit.isPrimaryThread()) {
                val value = variable(params, uuid)
                // The cache key is the player and the params together. Requests with no player
                // share the null-uuid slot.
                cache.put(uuid, params, value)
                return value
            }
            // Bukkit refuses to schedule tasks for a disabled plugin. The guard skips the refresh
            // during shutdown, and the cached value is still answered.
            if (owner.isEnabled) Bukkit.getScheduler().runTask(owner, Runnable {
                // The first off-thread request for a key answers "", because this task has not run
                // yet. Later requests see the value it stored.
                cache.put(uuid, params, variable(params, uuid))
            })
            // A placeholder with no value is null to PAPI, which means "leave it
            // alone": the literal %...% survives and looks like a bug.
            return cache.get(uuid, params) ?: ""
        }
    }
}
