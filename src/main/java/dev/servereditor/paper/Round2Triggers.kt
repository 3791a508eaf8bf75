/*
 * Turns five Bukkit events into Fired facts for the trigger engine. Each private handler pulls the
 * player, block or entity out of its event and passes plain values to a public builder; some
 * handlers first drop cases that should not fire by returning null. Each builder fills `provided`
 * with named values, records the world name, attaches an event handle where one is given, and
 * supplies a `matches` closure that tests a filter against values captured when the fact was
 * built. ROUND_TWO_TRIGGERS maps each trigger id to a TriggerBinding of the event class, a true
 * flag, HIGH priority and the handler. regionFired is built the same way, but no binding here uses
 * it.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.TextValue
import dev.servereditor.engine.TriggerFilters
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.GameMode
import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.entity.Projectile
import org.bukkit.event.EventPriority
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin

/**
 * Looks up the ServerEditorPlugin instance on every call; blockBreakFired uses it to reach the
 * platform for its handle.
 */
internal fun plugin(): ServerEditorPlugin =
    JavaPlugin.getPlugin(ServerEditorPlugin::class.java)

// --- block_break --------------------------------------------------------------

private fun blockBreak(e: BlockBreakEvent): Fired =
    blockBreakFired(
        e,
        playerValue(e.player),
        e.player.inventory.itemInMainHand,
        e.player.gameMode == GameMode.CREATIVE,
    )

/**
 * Fact construction for a block break. The tool and creative flag are passed
 * in by the caller.
 */
fun blockBreakFired(
    e: BlockBreakEvent,
    who: PlayerValue,
    tool: ItemStack?,
    creative: Boolean,
): Fired {
    // The closure below reads `b.type` each time it runs rather than reusing the text stored under
    // block_type.
    val b = e.block
    // BlockBreakHandle receives the event together with the platform, tool and creative flag;
    // group membership for the filter is decided by PaperWorld.inGroup on the block's material.
    return Fired(
        provided = mapOf(
            "player" to who,
            "location" to blockLocation(b),
            "block_type" to TextValue(b.type.name),
        ),
        world = b.world.name,
        event = BlockBreakHandle(e, plugin().platform, tool, creative),
        matches = { f -> TriggerFilters.block(f, b.type.name) { group -> PaperWorld.inGroup(b.type, group) } },
    )
}

// --- block_place --------------------------------------------------------------

private fun blockPlace(e: BlockPlaceEvent): Fired =
    blockPlaceFired(playerValue(e.player), e.blockPlaced, BlockPlaceHandle(e))

/**
 * Fact construction for a block place.
 */
fun blockPlaceFired(who: PlayerValue, b: Block, handle: EventHandle?): Fired = Fired(
    provided = mapOf(
        "player" to who,
        "location" to blockLocation(b),
        "block_type" to TextValue(b.type.name),
    ),
    world = b.world.name,
    event = handle,
    matches = { f -> TriggerFilters.block(f, b.type.name) { group -> PaperWorld.inGroup(b.type, group) } },
)

// --- entity_click -------------------------------------------------------------

private fun entityClick(e: PlayerInteractEntityEvent): Fired? {
    // Only main-hand clicks fire; the at-entity variant of the event is skipped.
    if (e is PlayerInteractAtEntityEvent || e.hand != EquipmentSlot.HAND) return null
    // PlayerInteractAtEntityEvent is a subclass of PlayerInteractEntityEvent, so the `is` check
    // above is what separates it from the base event.
    return entityClickFired(playerValue(e.player), e.rightClicked, CancelHandle(e))
}

/**
 * Fact construction for an entity-click.
 */
fun entityClickFired(who: PlayerValue, clicked: Entity, handle: EventHandle?): Fired {
    // The type id is computed once and shared by entity_type and the filter closure.
    val type = entityTypeId(clicked)
    // The custom name is tried first and rendered as plain text; only players fall back to their
    // account name. For example, an unnamed cow gives null, and a player with no custom name gives
    // their own name.
    val name = clicked.customName()?.let { PlainTextComponentSerializer.plainText().serialize(it) }
        ?: (clicked as? Player)?.name
    // Scoreboard tags are read from the entity when the filter runs, not when the fact is built.
    return Fired(
        provided = mapOf(
            "player" to who,
            "entity" to PaperWorld.entityValue(clicked),
            "entity_type" to TextValue(type),
        ),
        world = clicked.world.name,
        event = handle,
        matches = { f -> TriggerFilters.entityClick(f, type, name, clicked.scoreboardTags) },
    )
}

// --- player_hits_player -------------------------------------------------------

private fun playerHits(e: EntityDamageByEntityEvent): Fired? {
    // Only player victims count; damage to any other entity returns null.
    val victim = e.entity as? Player ?: return null
    // The raw damager is kept so a ranged hit can still be detected after the attacker has been
    // resolved to a player.
    val rawDamager = e.damager
    // The attacker is either the damaging player or, for a projectile, its shooter if that is a
    // player. An arrow fired by a skeleton or a dispenser therefore yields null.
    val attacker = rawDamager as? Player
        ?: ((rawDamager as? Projectile)?.shooter as? Player)
        ?: return null
    // Self-hits, such as a player struck by their own projectile, are dropped.
    if (attacker == victim) return null
    // `ranged` is true whenever the damager was a projectile, even though the attacker passed on
    // is its shooter.
    return hitFired(playerValue(attacker), playerValue(victim), victim.world.name, rawDamager is Projectile, CancelHandle(e))
}

/**
 * Fact construction for a player hit.
 */
fun hitFired(
    attacker: PlayerValue,
    victim: PlayerValue,
    world: String?,
    ranged: Boolean,
    handle: EventHandle?,
): Fired = Fired(
    provided = mapOf(
        "attacker" to attacker,
        "victim" to victim,
        // The attacker also stands in as the acting player.
        "player" to attacker,
    ),
    world = world,
    event = handle,
    matches = { f -> TriggerFilters.hit(f, ranged) },
)

// --- player_steps_on ----------------------------------------------------------

private fun stepsOn(e: PlayerMoveEvent): Fired? {
    // Teleports are not steps, and spectators are skipped.
    if (e is PlayerTeleportEvent || e.player.gameMode == GameMode.SPECTATOR) return null
    // Worlds are compared by identity together with block coordinates. For example, moving from x
    // 10.2 to 10.8 keeps blockX at 10 and returns null, while moving to x 11.0 goes on to the
    // stood-on check.
    val from = e.from
    val to = e.to
    // Moves that stay within the same block cell do not count.
    if (from.world === to.world && from.blockX == to.blockX &&
        from.blockY == to.blockY && from.blockZ == to.blockZ
    ) return null
    // Fire only when the block stood on changes to a new one.
    val at = PaperWorld.stoodOn(to) ?: return null
    // `wasOn` may be null; in that case any block now underfoot counts as new.
    val wasOn = PaperWorld.stoodOn(from)
    // A cell change that leaves the same block underneath yields no fact.
    if (wasOn != null && wasOn.world === at.world &&
        wasOn.x == at.x && wasOn.y == at.y && wasOn.z == at.z
    ) return null
    // The block type, plate flag, world and location all come from the new block underfoot, not
    // from the player's exact position.
    return stepFired(playerValue(e.player), blockLocation(at), at.type.name, PaperWorld.isPlate(at), at.world.name, CancelHandle(e))
}

/**
 * Fact construction for a stepped-on block.
 */
fun stepFired(
    who: PlayerValue,
    at: LocationValue,
    blockType: String,
    isPlate: Boolean,
    world: String?,
    handle: EventHandle?,
): Fired = Fired(
    provided = mapOf(
        "player" to who,
        "location" to at,
        "block_type" to TextValue(blockType),
    ),
    world = world,
    event = handle,
    matches = { f -> TriggerFilters.steps(f, blockType, isPlate) },
)

/**
 * The region-crossing fact; it carries no event handle.
 */
fun regionFired(who: PlayerValue, region: String, at: LocationValue, world: String?): Fired =
    Fired(
        provided = mapOf(
            "player" to who,
            "region" to TextValue(region),
            "location" to at,
        ),
        world = world,
        matches = { f -> TriggerFilters.region(f, region) },
    )

// --- registry ------------------------------------------------------------------

/** The round-two trigger registry. */
val ROUND_TWO_TRIGGERS: Map<String, TriggerBinding<*>> = mapOf(
    "block_break" to TriggerBinding(BlockBreakEvent::class.java, true, EventPriority.HIGH, ::blockBreak),
    "block_place" to TriggerBinding(BlockPlaceEvent::class.java, true, EventPriority.HIGH, ::blockPlace),
    "entity_click" to TriggerBinding(PlayerInteractEntityEvent::class.java, true, EventPriority.HIGH, ::entityClick),
    "player_hits_player" to TriggerBinding(EntityDamageByEntityEvent::class.java, true, EventPriority.HIGH, ::playerHits),
    "player_steps_on" to TriggerBinding(PlayerMoveEvent::class.java, true, EventPriority.HIGH, ::stepsOn),
)
