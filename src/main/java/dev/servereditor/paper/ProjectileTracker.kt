package dev.servereditor.paper

import dev.servereditor.engine.DeferredRun
import dev.servereditor.engine.Engine
import dev.servereditor.engine.EntityValue
import org.bukkit.FluidCollisionMode
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.entity.Projectile
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.ProjectileHitEvent
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Watches launched projectiles (or throw simulations) until they land, then
 * resumes the parked run with `hit_location` and `projectile`. A flight lands
 * at most once.
 */
class ProjectileTracker(private val engine: () -> Engine) : Listener {

    class Flight(
        val entity: Entity,
        val landing: DeferredRun,
        val shooter: UUID?,
        val removeOnLand: Boolean,
        val maxTicks: Long,
    ) {
        val real: Boolean = entity is Projectile
        var ticks = 0L
            internal set
        var last: Location = entity.location
            internal set
    }

    private val flights = LinkedHashMap<UUID, Flight>()

    /** Observer hook, notified on every landing. */
    var observer: ((Flight, Location, String) -> Unit)? = null

    val inFlight: List<Flight> get() = flights.values.toList()

    fun track(f: Flight) { flights[f.entity.uniqueId] = f }

    /** Abort path: free a parked run. */
    fun drop(landing: DeferredRun) {
        engine().dropDeferred(landing)
    }

    /** Advances every flight by one tick. */
    fun tick() {
        for (flight in flights.values.toList()) {                  // copy: landing mutates the map
            if (!flights.containsKey(flight.entity.uniqueId)) continue  // already landed
            val p = flight.entity
            flight.ticks++
            if (!p.isValid) { land(flight, flight.last, "removed"); continue }
            flight.last = p.location
            // Checked before the `real` skip, so event-driven projectiles also time out; a
            // maxTicks of 1 or less lands on the first tick.
            if (flight.ticks >= flight.maxTicks) { land(flight, p.location, "timeout"); continue }
            if (flight.real) continue                             // real projectiles land via the event

            // simulation landing: touch the ground, touch a living entity, or hit a block
            val where = when {
                // Touching the ground wins over an entity or block hit.
                p.isOnGround                -> p.location to "ground"
                else -> entityHit(flight) ?: blockAhead(p)
            }
            if (where != null) land(flight, where.first, where.second)
        }
    }

    /**
     * With ignoreCancelled, a cancelled hit does not land the flight.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onHit(e: ProjectileHitEvent) {
        val flight = flights[e.entity.uniqueId] ?: return
        land(flight, e.entity.location, if (e.hitEntity != null) "entity" else "block")
    }

    /** Plugin disable: remove ephemeral simulations and forget every flight. */
    fun shutdown() {
        for (f in flights.values.filter { it.removeOnLand && it.entity.isValid })
            f.entity.remove()
        flights.clear()
    }

    private fun entityHit(f: Flight): Pair<Location, String>? {
        // ticks is incremented before this call, so the first tick sees 1 and entity checks start
        // on the second.
        if (f.ticks < 2) return null                              // skip the first ticks after launch
        val p = f.entity
        val hit = p.world.getNearbyEntities(p.boundingBox.expand(0.1)) { e ->
            e !== p && e.uniqueId != f.shooter && e is LivingEntity && e.isValid &&
                (e !is Player || e.gameMode != GameMode.SPECTATOR)
        }
        return if (hit.isEmpty()) null else p.location to "entity"
    }

    private fun blockAhead(p: Entity): Pair<Location, String>? {
        val v = p.velocity
        val speed = v.length()
        // A near-zero velocity cannot be normalized into a direction.
        if (speed < 0.001) return null
        val box = p.boundingBox
        // ray from the projectile's center; the distance covers this tick's
        // travel plus the box's leading half-extent
        val from = box.center.toLocation(p.world)
        // For example, speed 0.5 with a 0.25-wide, 0.25-high box gives 0.5 + 0.125 = 0.625 blocks.
        val maxDist = speed + maxOf(box.widthX, box.height) / 2
        val t = p.world.rayTraceBlocks(from, v.clone().normalize(), maxDist,
            FluidCollisionMode.NEVER, true) ?: return null
        return t.hitPosition.toLocation(p.world) to "block"
    }

    private fun land(f: Flight, at: Location, why: String) {
        // Removing first makes landing happen once: a later event, tick or re-entrant call from
        // the observer or the run finds no entry and returns.
        if (flights.remove(f.entity.uniqueId) == null) return     // already landed
        observer?.invoke(f, at, why)
        try {
            engine().startDeferred(f.landing, mapOf(
                "hit_location" to locationValue(at),
                "projectile" to EntityValue(f.entity.uniqueId),
            ))
        } finally {
            // Runs even if resuming the run throws, so an ephemeral entity is not left in the
            // world.
            if (f.removeOnLand && f.entity.isValid) f.entity.remove()
        }
    }
}
