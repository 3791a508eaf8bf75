/*
 * Implements the engine blocks that touch the live server: giving items, launching entities that
 * report when they land, creating explosions, and reading an entity's eye location. Each block
 * reads its inputs through Engine.BlockContext, reports bad input with ctx.fail against the
 * input's key, and returns Step.Next. Stored location, player and entity values are resolved
 * against loaded worlds and online entities through Bukkit. If a player or entity is gone, the
 * code throws OfflinePlayerException. Launches hand their deferred on_land run to the
 * ProjectileTracker, which then either tracks it or drops it. Top-level helpers build tagged items
 * and convert Bukkit locations back into LocationValue.
 */
package dev.servereditor.paper

import dev.servereditor.engine.BlockExecutors
import dev.servereditor.engine.Engine
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.OfflinePlayerException
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.StatementExecutor
import dev.servereditor.engine.Step
import dev.servereditor.engine.ValueExecutor
import kotlin.math.floor
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.entity.AbstractArrow
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Projectile
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.projectiles.ProjectileSource

/** The engine blocks that need Bukkit. */
class PaperBlocks(
    private val platform: PaperPlatform,
    private val tracker: ProjectileTracker,
) {

    /** Statement and value executors for the blocks implemented here. */
    val executors = BlockExecutors(
        mapOf(
            "give_item" to StatementExecutor(::giveItem),
            "launch_projectile" to StatementExecutor(::launch),
            "create_explosion" to StatementExecutor(::explode),
        ),
        mapOf(
            // Eye location for living entities, plain location otherwise.
            "entity_eye_location" to ValueExecutor { ctx ->
                val entity = entity(ctx, "entity")
                val eye = if (entity is LivingEntity) entity.eyeLocation else entity.location
                // locationValue requires the location to have a world.
                locationValue(eye)
            },
        ),
    )

    /**
     * Builds the item from the material, name, lore, amount and tag inputs, then gives it to the
     * player. The name and lore are rendered for that player through ctx.miniMessage.
     */
    private fun giveItem(ctx: Engine.BlockContext): Step {
        val player = ctx.player("player")
        val id = ctx.text("material")
        // A material that exists but has no item form is rejected the same way as an unknown id.
        val material = Material.matchMaterial(id)?.takeIf { it.isItem }
            ?: ctx.fail("'$id' is not an item", "material")
        val amount = ctx.number("amount")
        // Rejects fractions, values below one and NaN. For example, 2.5 fails because floor gives
        // 2.0, while 3.0 passes and toInt makes it 3.
        if (amount < 1 || amount != floor(amount)) {
            ctx.fail("amount must be a whole number of at least 1, got $amount", "amount")
        }

        val stack = makeItem(
            material,
            ctx.miniMessage("name", player),
            ctx.miniMessageList("lore", player),
            amount.toInt(),
            ctx.text("tag"),
        )

        // While the platform keeps a capture list for this player, the stack goes there instead of
        // into the world, and the player does not have to be online.
        val captured = platform.capturedItems[player.uuid]
        if (captured != null) {
            captured.add(stack)
            return Step.Next
        }

        // Into the inventory in stack-sized batches; whatever does not fit is
        // dropped at the player's location.
        val online = Bukkit.getPlayer(player.uuid)
            ?: throw OfflinePlayerException("player ${player.name} is not online")
        var remaining = stack.amount
        while (remaining > 0) {
            // For example, 100 of a material that stacks to 64 is added as 64 and then 36.
            val batch = minOf(remaining, material.maxStackSize)
            remaining -= batch
            // addItem returns a map holding whatever did not fit.
            val overflow = online.inventory.addItem(stack.asQuantity(batch))
            for (leftover in overflow.values) {
                online.world.dropItem(online.location, leftover)
            }
        }
        return Step.Next
    }

    /** Spawn an entity of the given type, set it moving and track it until it
     *  lands. */
    private fun launch(ctx: Engine.BlockContext): Step {
        val id = ctx.text("entity_type")
        // The id is lowercased before parsing, so "ARROW" and "arrow" resolve to the same key.
        // NamespacedKey.fromString puts a key without a namespace under minecraft.
        val type = id.lowercase().let { key ->
            NamespacedKey.fromString(key)?.let { Registry.ENTITY_TYPE[it] }
        } ?: ctx.fail("'$id' is not an entity type", "entity_type")
        // spawn needs a concrete entity class. Types with no class, types that cannot be spawned,
        // and players are all refused.
        val cls = type.entityClass?.takeIf { type.isSpawnable && type != EntityType.PLAYER }
            ?: ctx.fail("a ${type.name} cannot be spawned", "entity_type")

        // Speed scales a unit direction, so it sets the starting velocity in blocks per tick. The
        // flight limit rounds seconds times 20; for example, 2.5 s gives 50 ticks, and 0 or a
        // negative value gives 1.
        val speed = ctx.number("speed")
        // Flight limit in ticks, at least one.
        val maxTicks = Math.round(ctx.number("max_flight_seconds") * 20).coerceAtLeast(1)
        val removeOnLand = ctx.boolean("remove_on_land")
        val gravity = ctx.boolean("gravity")

        // Launch from 'from' if given, otherwise from the provided player's eyes.
        val fromLocation = ctx.optional("from") as LocationValue?
        var shooter: Entity?
        val eye: Location
        if (fromLocation != null) {
            eye = location(ctx, fromLocation, "from")
            shooter = null
        } else {
            // When no player is provided, the error is tied to 'from', because that input would
            // supply an origin.
            val player = ctx.provided("player") as? PlayerValue
                ?: ctx.fail("there is no player here to launch from; set 'From'", "from")
            val online = Bukkit.getPlayer(player.uuid)
                ?: throw OfflinePlayerException("player ${player.name} is not online")
            eye = online.eyeLocation
            // The launching player is the default shooter.
            shooter = online
        }
        // An explicit shooter replaces the owner; the origin stays as it is.
        if (ctx.optional("shooter") != null) {
            // Throws OfflinePlayerException if the named shooter is no longer online or valid.
            shooter = entity(ctx, "shooter")
        }

        // Aim at a point, defaulting to the origin's direction.
        val target = (ctx.optional("aim_at") as LocationValue?)?.let { location(ctx, it, "aim_at") }
        // Subtracts the origin from the target. A target closer than about 3e-5 blocks (squared
        // length 1e-9) has no usable direction, so it falls back to the way the origin faces.
        val direction = target?.toVector()?.subtract(eye.toVector())
            ?.takeIf { it.lengthSquared() > 1.0e-9 }
            ?.normalize()
            ?: eye.direction
        // getDirection returns a fresh vector, so multiplying it in place leaves eye unchanged.
        val velocity = direction.multiply(speed)

        // When defer yields nothing, the block returns before spawning, so no entity appears.
        val onLand = ctx.defer("on_land") ?: return Step.Next
        val entity = try {
            // The spawn callback runs before the entity joins the world, so its gravity,
            // persistence and shooter are set before its first tick.
            eye.world!!.spawn(eye, cls) { body ->
                body.setGravity(gravity)
                if (removeOnLand) {
                    // A non-persistent entity is not saved with its chunk, and an invulnerable one
                    // cannot be destroyed by damage during flight.
                    body.isPersistent = false
                    body.isInvulnerable = true
                }
                // The shooter is set only on projectiles, and only when the shooter can act as a
                // ProjectileSource. The tracked flight still records the shooter's id either way.
                if (body is Projectile) (shooter as? ProjectileSource)?.let { body.shooter = it }
                // Launched arrows cannot be picked up.
                if (body is AbstractArrow) body.pickupStatus = AbstractArrow.PickupStatus.DISALLOWED
            }
        } catch (e: IllegalArgumentException) {
            // The spawn was rejected; the landing run is dropped with it.
            tracker.drop(onLand)
            // This call does not return, so the tracker has already dropped the run before the
            // block fails.
            ctx.fail("a ${type.name} cannot be spawned here: ${e.message}", "entity_type")
        }
        // Nothing to track if the entity did not stay valid.
        if (!entity.isValid) {
            tracker.drop(onLand)
            return Step.Next
        }
        // The velocity is applied only after the spawn succeeded and the entity stayed valid.
        entity.velocity = velocity
        // The flight keeps the shooter's UUID rather than the entity itself, together with the
        // landing run, the removal flag and the tick limit.
        tracker.track(ProjectileTracker.Flight(
            entity, onLand, shooter?.uniqueId, removeOnLand, maxTicks,
        ))
        return Step.Next
    }

    /** Create an explosion at the given location. */
    private fun explode(ctx: Engine.BlockContext): Step {
        // Fails on 'location' when that world is not loaded.
        val here = location(ctx, ctx.input("location") as LocationValue, "location")
        // A source that is named but gone throws OfflinePlayerException instead of exploding
        // without one.
        val source = if (ctx.optional("source") != null) {
            entity(ctx, "source")
        } else {
            null
        }
        val power = ctx.number("power")
        val fire = ctx.boolean("set_fire")
        val breaks = ctx.boolean("break_blocks")

        // The power passes through ctx.explosionPower first, and that converted value is both used
        // and recorded.
        val force = ctx.explosionPower(power).toFloat()
        // createExplosion returns whether the explosion happened; it is false when it was
        // cancelled.
        val blast = here.world!!.createExplosion(here, force, fire, breaks, source)
        // Recorded only when the platform collects explosions.
        platform.explosions?.add(locationValue(here) to blast)
        // Powers are recorded only when this list exists, separately from the explosions list.
        platform.explosionPowers?.add(force)
        return Step.Next
    }

    /**
     * Converts a stored location into a Bukkit one, narrowing yaw and pitch to Float. It fails on
     * the given key when the world is not loaded.
     */
    private fun location(ctx: Engine.BlockContext, l: LocationValue, key: String): Location {
        val world = Bukkit.getWorld(l.world)
            ?: ctx.fail("world '${l.world}' is not loaded", key)
        return Location(world, l.x, l.y, l.z, l.yaw.toFloat(), l.pitch.toFloat())
    }

    /** Resolve an entity input to the live player or entity it names. */
    private fun entity(ctx: Engine.BlockContext, key: String): Entity =
        when (val v = ctx.input(key)) {
            is PlayerValue -> Bukkit.getPlayer(v.uuid)
                ?: throw OfflinePlayerException("player ${v.name} is not online")
            is EntityValue -> Bukkit.getEntity(v.uuid)?.takeIf { it.isValid }
                ?: throw OfflinePlayerException("entity ${v.uuid} is gone")
            else -> ctx.fail("expected an entity", key)
        }
}

/**
 * makeItem stores an item's tag under this key, and itemTag reads it back.
 */
val ITEM_TAG = NamespacedKey.fromString("server-editor:item_tag")!!

/**
 * Returns null when the stack has no meta or carries no tag.
 */
fun itemTag(stack: ItemStack): String? = stack.itemMeta?.persistentDataContainer?.get(ITEM_TAG, PersistentDataType.STRING)

/**
 * An empty name, lore list or tag leaves that part of the item at its default.
 */
fun makeItem(
    material: Material,
    name: String = "",
    lore: List<String> = emptyList(),
    amount: Int = 1,
    tag: String = "",
): ItemStack = ItemStack(material, amount).apply {
    // editMeta applies these changes to this stack's own meta.
    editMeta { meta ->
        if (name.isNotEmpty()) meta.displayName(itemText(name))
        if (lore.isNotEmpty()) meta.lore(lore.map(::itemText))
        if (tag.isNotEmpty()) meta.persistentDataContainer.set(ITEM_TAG, PersistentDataType.STRING, tag)
    }
}

/**
 * The reverse of the block's location helper: it requires a world and widens yaw and pitch to
 * Double.
 */
fun locationValue(l: Location): LocationValue =
    LocationValue(l.world!!.name, l.x, l.y, l.z, l.yaw.toDouble(), l.pitch.toDouble())

/**
 * Parses MiniMessage and turns italics off unless the text sets them, since item names and lore
 * otherwise show in italics.
 */
private fun itemText(s: String): Component =
    MiniMessage.miniMessage().deserialize(s).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)
