/*
 * Keeps one persistent text display entity per hologram key in the worlds, spawning, moving,
 * retexting and deleting them when the engine asks. Each display stores its key and a JSON copy of
 * its spec in its persistent data, so entities found by scan or the entities-load event can be
 * matched back, filtered through wanted and registered with the leaderboards. The maps track key
 * to entity id and the last text shown. Script renames are remembered, so displays that load after
 * a rename are rekeyed too.
 */
package dev.servereditor.paper

import dev.servereditor.engine.HologramHost
import dev.servereditor.engine.HologramSpec
import dev.servereditor.engine.Leaderboards
import kotlinx.serialization.json.Json
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Display
import org.bukkit.entity.Entity
import org.bukkit.entity.TextDisplay
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.world.EntitiesLoadEvent
import org.bukkit.persistence.PersistentDataType
import java.util.UUID

class PaperHolograms(private val leaderboards: () -> Leaderboards, private val now: () -> Long) : HologramHost, Listener {
    /**
     * Checked in adopt; a display whose spec it rejects is removed. The default accepts every
     * spec.
     */
    var wanted: (HologramSpec) -> Boolean = { true }

    private val entities = HashMap<String, UUID>()
    /**
     * Last text applied per key, so show can skip parsing MiniMessage again when nothing changed.
     */
    private val lastText = HashMap<String, String>()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Maps an old script id to its newest id, with chains collapsed: renaming a to b and then b to
     * c leaves both a and b mapped to c.
     */
    private val renamed = HashMap<String, String>()

    override fun place(spec: HologramSpec, text: String): Boolean {
        val world = Bukkit.getWorld(spec.world) ?: return false
        val at = Location(world, spec.x, spec.y, spec.z)
        // find also removes any other display in the target chunk that carries the same key.
        val existing = find(spec.key, at)
        val display =
            existing
                ?: world.spawn(at, TextDisplay::class.java) { d ->
                    d.setBillboard(Display.Billboard.CENTER)
                    d.isPersistent = true
                    d.lineWidth = 220
                    d.backgroundColor = Color.fromARGB(96, 0, 0, 0)
                    d.persistentDataContainer.set(HOLOGRAM_KEY, PersistentDataType.STRING, spec.key)
                }
        if (!display.isValid) return false
        // Moves the display only when it is more than 0.001 blocks away, since the squared
        // distance is compared with 1e-6.
        if (existing != null && existing.location.distanceSquared(at) > 1.0e-6) existing.teleport(at)
        display.persistentDataContainer.set(HOLOGRAM_SPEC, PersistentDataType.STRING, json.encodeToString(HologramSpec.serializer(), spec))
        entities[spec.key] = display.uniqueId
        show(spec.key, display, text)
        return true
    }

    override fun update(spec: HologramSpec, text: String) {
        val display = entities[spec.key]?.let(Bukkit::getEntity) as? TextDisplay
        if (display != null && display.isValid) {
            show(spec.key, display, text)
            return
        }
        val world = Bukkit.getWorld(spec.world) ?: return
        // Chunk coordinates come from floor then shift by 4, so x = -0.5 gives -1 and chunk -1.
        // Placing again happens only while that chunk is loaded.
        if (world.isChunkLoaded(Math.floor(spec.x).toInt() shr 4, Math.floor(spec.z).toInt() shr 4)) place(spec, text)
    }

    override fun remove(key: String) {
        entities.remove(key)?.let { Bukkit.getEntity(it)?.remove() }
        lastText.remove(key)
    }

    override fun nameOf(owner: UUID): String? = Bukkit.getOfflinePlayer(owner).name

    override fun renameScript(from: String, to: String) {
        renamed[from] = to
        renamed.replaceAll { _, v -> if (v == from) to else v }
        // Rekeys the displays loaded now; displays that load later are rekeyed in adopt.
        Bukkit.getWorlds().forEach { w -> w.entities.filterIsInstance<TextDisplay>().forEach(::rekey) }
    }

    private fun rekey(e: Entity) {
        val key = keyOf(e) ?: return
        val spec = specOf(e) ?: return
        val to = renamed[spec.scriptId] ?: return
        val next = spec.copy(scriptId = to)
        e.persistentDataContainer.set(HOLOGRAM_KEY, PersistentDataType.STRING, next.key)
        e.persistentDataContainer.set(HOLOGRAM_SPEC, PersistentDataType.STRING, json.encodeToString(HologramSpec.serializer(), next))
        // Drops the old key only if it pointed at this entity, so a different display tracked
        // under that key stays tracked.
        if (entities[key] == e.uniqueId) entities.remove(key)
        entities[next.key] = e.uniqueId
        // Carries any cached text over to the new key.
        lastText.remove(key)?.let { lastText[next.key] = it }
    }

    private fun specOf(e: Entity): HologramSpec? {
        val s = e.persistentDataContainer.get(HOLOGRAM_SPEC, PersistentDataType.STRING) ?: return null
        return try {
            json.decodeFromString(HologramSpec.serializer(), s)
        } catch (_: Exception) {
            null
        }
    }

    private fun show(key: String, display: TextDisplay, text: String) {
        // The text() check forces a redraw for a display that has no text yet, even when the cache
        // matches.
        if (lastText[key] == text && display.text() != null) return
        lastText[key] = text
        display.text(MiniMessage.miniMessage().deserialize(text))
    }

    private fun find(key: String, at: Location): TextDisplay? {
        val known = entities[key]?.let(Bukkit::getEntity) as? TextDisplay
        val inChunk = at.chunk.entities.filterIsInstance<TextDisplay>().filter { keyOf(it) == key }
        // Prefers the tracked, valid entity; otherwise keeps the first match in the chunk.
        val keep = if (known != null && known.isValid) known else inChunk.firstOrNull()
        inChunk.filter { it != keep }.forEach { it.remove() }
        return keep
    }

    fun scan(worlds: List<World>) = worlds.forEach { w -> w.entities.forEach(::adopt) }

    @EventHandler
    fun loaded(e: EntitiesLoadEvent) = e.entities.forEach(::adopt)

    // keeps one display per key; removes duplicates, unreadable specs and specs that `wanted` rejects
    fun adopt(entity: Entity) {
        // Rekeys first, so an entity saved under a renamed script is checked under its new key.
        if (renamed.isNotEmpty()) rekey(entity)
        val key = keyOf(entity) ?: return
        val spec = entity.persistentDataContainer.get(HOLOGRAM_SPEC, PersistentDataType.STRING)
            ?.let {
                try {
                    json.decodeFromString(HologramSpec.serializer(), it)
                } catch (_: Exception) {
                    null
                }
            }
        val known = entities[key]
        // A tracked id counts as a duplicate only when it belongs to a different entity that is
        // still valid. A stale id is replaced.
        val duplicate = known != null && known != entity.uniqueId && Bukkit.getEntity(known)?.isValid == true
        // A spec whose key differs from the stored key is removed like an unreadable spec.
        if (spec == null || spec.key != key || duplicate || !wanted(spec)) {
            entity.remove()
            return
        }
        entities[key] = entity.uniqueId
        val lb = leaderboards()
        // A leaderboard is adopted only for keys it does not already have, stamped with now().
        if (!lb.has(key)) lb.adopt(spec, now())
    }

    private fun keyOf(e: Entity) = e.persistentDataContainer.get(HOLOGRAM_KEY, PersistentDataType.STRING)

    fun loadedFor(key: String, worlds: List<World> = Bukkit.getWorlds()) =
        worlds.flatMap { w -> w.entities.filterIsInstance<TextDisplay>().filter { keyOf(it) == key } }

    /**
     * Gives an empty string when the display has no text.
     */
    fun plain(d: TextDisplay) = d.text()?.let(PlainTextComponentSerializer.plainText()::serialize) ?: ""
}
