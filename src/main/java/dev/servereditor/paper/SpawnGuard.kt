package dev.servereditor.paper

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent
import dev.servereditor.engine.Engine
import dev.servereditor.engine.SpawnKind
import org.bukkit.entity.Entity
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntitySpawnEvent
import org.bukkit.event.vehicle.VehicleCreateEvent
import org.bukkit.persistence.PersistentDataType

/**
 * Gates every entity that enters a level.
 *
 * [check] cancels spawns the engine does not allow, [spawned] tags the entities it
 * lets in with the script that spawned them, [added] hands tagged entities back to
 * the engine when they enter a world, and [removed] tells it when they leave.
 */
class SpawnGuard(private val engine: () -> Engine) : Listener {

    /**
     * LOWEST runs first, so a refused spawn is cancelled before later handlers act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun check(e: EntitySpawnEvent) = guard(e, kind(e.entity))

    /**
     * Vehicles always count as ENTITY, never DROP.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun check(e: VehicleCreateEvent) = guard(e, SpawnKind.ENTITY)

    /** Records a spawn that went through and tags the entity with the script
     *  the engine names for it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun spawned(e: EntitySpawnEvent) = track(e.entity)

    /**
     * MONITOR with ignoreCancelled runs last and only for spawns no handler cancelled, so the
     * engine records only entities that really entered.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun spawned(e: VehicleCreateEvent) = track(e.vehicle)

    /**
     * The tag lives in the entity's persistent data, so an entity loaded back from disk is handed
     * back with its spawning script.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun added(e: EntityAddToWorldEvent) = back(e.entity)

    @EventHandler(priority = EventPriority.MONITOR)
    fun removed(e: EntityRemoveFromWorldEvent) {
        // Every removal is reported, tagged or not.
        engine().entityGone(e.entity.uniqueId)
    }

    /** Hands every tagged entity already in the given worlds back to the engine. */
    fun scan(worlds: List<org.bukkit.World>) = worlds.forEach { w -> w.entities.forEach(::back) }

    private fun kind(entity: Entity) = when (entity) {
        // Items and experience orbs count as drops.
        is org.bukkit.entity.Item, is org.bukkit.entity.ExperienceOrb -> SpawnKind.DROP
        // Everything else is an entity.
        else -> SpawnKind.ENTITY
    }

    private fun guard(e: org.bukkit.event.Cancellable, kind: SpawnKind) {
        if (!engine().spawning(kind)) e.isCancelled = true
    }

    private fun track(entity: Entity) {
        // A null script id leaves the entity untagged, so [back] later ignores it.
        val scriptId = engine().spawned(entity.uniqueId, kind(entity)) ?: return
        entity.persistentDataContainer.set(SPAWNED_BY, PersistentDataType.STRING, scriptId)
    }

    private fun back(entity: Entity) {
        val scriptId = entity.persistentDataContainer.get(SPAWNED_BY, PersistentDataType.STRING) ?: return
        engine().entityBack(entity.uniqueId, scriptId)
    }
}
