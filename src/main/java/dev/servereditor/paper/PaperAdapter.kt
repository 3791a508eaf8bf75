package dev.servereditor.paper

import dev.servereditor.engine.BooleanValue
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.ItemValue
import dev.servereditor.engine.ListValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RtValue
import dev.servereditor.engine.TextValue
import dev.servereditor.engine.TriggerFilters
import dev.servereditor.engine.commandAccess
import dev.servereditor.engine.parseCommandLine
import dev.servereditor.graph.ValueType

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.permissions.Permissible

val SCHEDULED_TRIGGERS: Set<String> = setOf("repeating_timer")

val MENU_TRIGGERS: Set<String> = setOf("menu_click")

val REGION_TRIGGERS: Set<String> = setOf(
    "player_enters_region",
    "player_leaves_region"
)

/** WorldGuard-specific trigger ids. */
val WORLDGUARD_TRIGGERS: Set<String> = setOf(
    "player_enters_worldguard_region",
    "player_leaves_worldguard_region"
)

/**
 * Trigger id → the event it listens to and how that event projects into a [Fired].
 */
val TRIGGERS: Map<String, TriggerBinding<*>> = mapOf(
    "player_interact" to TriggerBinding(PlayerInteractEvent::class.java) { e ->
        playerInteract(e)
    },
    "command" to TriggerBinding(PlayerCommandPreprocessEvent::class.java, ignoreCancelled = true) { e ->
        command(e)
    },
    "player_join" to TriggerBinding(PlayerJoinEvent::class.java) { e ->
        joinFired(playerValue(e.player), e.player.world.name, !e.player.hasPlayedBefore())
    },
    "player_leave" to TriggerBinding(PlayerQuitEvent::class.java) { e ->
        Fired(mapOf("player" to playerValue(e.player)), world = e.player.world.name, matches = { true })
    },
    "player_death" to TriggerBinding(PlayerDeathEvent::class.java) { e ->
        deathFired(
            who = playerValue(e.entity),
            killer = e.entity.killer?.let(::playerValue),
            world = e.entity.world.name,
        )
    },
    "player_kills" to TriggerBinding(EntityDeathEvent::class.java) { e ->
        playerKills(e)
    },
) + ROUND_TWO_TRIGGERS

/** A join fires with the flag computed from hasPlayedBefore(); the residual
 *  does the filtering. */
fun joinFired(who: PlayerValue, world: String?, firstTime: Boolean) = Fired(
    provided = mapOf("player" to who),
    world = world,
    matches = { f -> TriggerFilters.join(f, firstTime) },
)

/**
 * A death always fires; the residual does the filtering.
 */
fun deathFired(who: PlayerValue, killer: PlayerValue?, world: String?) =
    Fired(
        provided = mapOf("player" to who) + (killer?.let { mapOf("killer" to it) } ?: emptyMap()),
        world = world,
        matches = { f -> TriggerFilters.death(f, killer != null) },
    )

/**
 * A kill always fires; the residual does the filtering.
 */
fun killFired(killer: PlayerValue, victim: RtValue, victimType: String, world: String?) =
    Fired(
        provided = mapOf(
            "player" to killer,
            "killer" to killer,
            "victim" to victim,
            "victim_type" to TextValue(victimType),
        ),
        world = world,
        matches = { f -> TriggerFilters.kill(f, victimType) },
    )

/** Dispatched on EntityDeathEvent; an unattributed death fires nothing. A
 *  fired payload carries the victim (a player for pvp) and its type id. */
private fun playerKills(e: EntityDeathEvent): Fired? {
    // A death with no player killer is unattributed and fires nothing.
    val killer = e.entity.killer ?: return null
    val dead = e.entity
    // A player victim keeps its name through playerValue, while any other entity is known only by
    // its UUID.
    return killFired(
        killer = playerValue(killer),
        victim = dead.let { victim -> if (victim is Player) playerValue(victim) else EntityValue(victim.uniqueId) },
        victimType = entityTypeId(dead),
        world = killer.world.name,
    )
}

/** An entity's type as matched by script: the uppercase key name. */
fun entityTypeId(e: Entity): String =
    e.type.key.key.uppercase()

/**
 * Consuming cancels the event, so the server never runs the typed line as a real command. The
 * binding ignores events that are already cancelled.
 */
private fun command(e: PlayerCommandPreprocessEvent) = commandFired(
    line = e.message,
    who = playerValue(e.player),
    world = e.player.world.name,
    permissible = e.player,
    reply = e.player::sendMessage,
    cancel = { e.isCancelled = true },
)

/**
 * A command fires only for a parseable line; the access check decides
 * whether the invoker may run it, the residual matches the command name.
 */
fun commandFired(
    line: String,
    who: PlayerValue,
    world: String?,
    permissible: Permissible,
    reply: (Component) -> Unit,
    cancel: () -> Unit,
): Fired? {
    // A line that does not parse into a name and arguments fires nothing.
    val (name, args) = parseCommandLine(line) ?: return null
    return Fired(
        provided = mapOf(
            "player" to who,
            "args" to ListValue(args.map { TextValue(it) }, ValueType.TEXT),
        ),
        world = world,
        consume = cancel,
        access = { f ->
            commandAccess(
                permission = (f["permission"] as TextValue?)?.value ?: "",
                opsOnly = (f["ops_only"] as BooleanValue?)?.value ?: false,
                isOp = permissible.isOp,
                has = HasPermission(permissible),
            )
        },
        denied = {
            Messages.noPermission(name).let(reply)
        },
        off = { scripts ->
            Messages.commandDisabled(
                command = name,
                scripts = scripts,
                admin = permissible.hasPermission("servereditor.admin"),
            ).forEach(reply)
        },
        matches = { f -> (f["name"] as TextValue).value == name },
    )
}

private fun playerInteract(e: PlayerInteractEvent): Fired? {
    // Bukkit raises this event once for each hand, and physical actions have no hand, so only the
    // main hand passes and one click fires once.
    if (e.hand != EquipmentSlot.HAND) return null
    // Physical actions such as pressure plates are neither right nor left clicks, so they fire
    // nothing.
    val action = when {
        e.action.isRightClick -> "right_click"
        e.action.isLeftClick -> "left_click"
        else -> return null
    }
    // The sneaking state is read when the filter runs, not when the event arrives.
    val p = e.player
    // An empty hand is provided as AIR with amount 0, so "item" is always bound for scripts.
    val held = e.item?.let(::itemValue)
    return Fired(
        provided = mapOf("player" to playerValue(p), "item" to (held ?: ItemValue("AIR", amount = 0))),
        world = p.world.name,
        matches = { f ->
            (f["action"] as TextValue).value == action &&
                holdingMatches(f, e.item) &&
                when ((f["sneaking"] as TextValue).value) {
                    "sneaking" -> p.isSneaking
                    "standing" -> !p.isSneaking
                    else -> true
                }
        },
    )
}

/**
 * Whether the held item passes the [item] and [item_tag] filters; an empty
 * hand fails either filter once it is set.
 */
fun holdingMatches(f: Map<String, RtValue>, stack: ItemStack?): Boolean {
    // An AIR stack counts as an empty hand, the same as a null one.
    val held = stack?.takeIf { !it.type.isAir }
    val tag = (f["item_tag"] as TextValue?)?.value ?: ""
    // With no item filter set, any held item, or none, passes.
    val filter = f["item"] as ItemValue?
    val itemOk = filter?.let { held != null && itemValue(held).matchesFilter(it) } ?: true
    // An empty tag means no tag filter. A set tag fails on an empty hand because null never equals
    // a string.
    return itemOk && (tag.isEmpty() || held?.let(::itemTag) == tag)
}

/**
 * A player is identified by UUID, and the name is carried alongside it.
 */
fun playerValue(p: Player) = PlayerValue(p.uniqueId, p.name)

/** A view of a stack: material by name, the display name as plain text when
 *  one is set, count, and the lore as plain lines. */
fun itemValue(stack: ItemStack): ItemValue {
    val meta = stack.itemMeta
    val plain = PlainTextComponentSerializer.plainText()
    // The name stays null unless a display name is set, so default names are not reported as
    // custom ones.
    val name = if (meta?.hasDisplayName() == true) meta.displayName()?.let { plain.serialize(it) } else null
    return ItemValue(
        stack.type.name,
        name,
        stack.amount,
        meta?.lore()?.map { plain.serialize(it) } ?: emptyList())
}
