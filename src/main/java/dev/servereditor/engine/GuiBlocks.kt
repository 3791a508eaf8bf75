package dev.servereditor.engine

import dev.servereditor.graph.Menu
import kotlin.math.floor

/** The GUI capability's blocks: menus, plus items between the script and a player's inventory. */
val GUI_BLOCKS: BlockExecutors = BlockExecutors(
    statements = mapOf(

        "open_menu" to StatementExecutor { b ->
            val viewer = b.player("player")
            b.platform.debug("${b.where()}: open_menu: player resolved to ${viewer.name} (${viewer.uuid})")
            val id = b.text("menu")
            val menu = b.run.script.menus[id]
            // fail never returns, which is why menu is non-null from here on.
            if (menu == null) b.fail("there is no menu '$id' in this script", "menu")
            b.platform.debug(
                "${b.where()}: open_menu: menu '$id' found (${menu.rows} rows, script v${b.run.script.version})")
            val shown = b.renderMenu(menu, viewer)
            val opened = try {
                b.menus.open(viewer, b.run.script, menu, b.run.world, shown)
            } catch (e: WorldException) {
                b.fail("menu '$id': ${e.message}", "menu")
            }
            // A false result is treated as the player being offline.
            if (!opened) {
                throw OfflinePlayerException("player ${viewer.name} is not online")
            }
            b.platform.debug("${b.where()}: open_menu: menu '$id' is ${viewer.name}'s open menu now " +
                "(session ${b.menus.session(viewer.uuid)?.id})")
            Step.Next
        },

        // Only closes a menu that this script opened.
        "close_menu" to StatementExecutor { b ->
            val viewer = b.player("player")
            val script = b.run.script.id
            // The predicate keeps this from closing a menu opened by another script; false means
            // nothing matched.
            if (!b.menus.close(viewer.uuid, null) { it.script.id == script }) {
                b.platform.debug("${b.where()}: close_menu: ${viewer.name} has no menu of this script open, " +
                    "nothing to close")
            }
            Step.Next
        },

        // Re-renders the player's open menu, if it belongs to this script.
        "refresh_menu" to StatementExecutor { b ->
            val viewer = b.player("player")
            // A menu opened by another script is not refreshed.
            val open = b.menus.session(viewer.uuid)?.takeIf { it.script.id == b.run.script.id }
            if (open == null) {
                b.platform.debug("${b.where()}: refresh_menu: ${viewer.name} has no menu of this script open, " +
                    "nothing to refresh")
                return@StatementExecutor Step.Next
            }
            // The menu is rendered from the session's own script, menu and player, so a refresh
            // shows the menu that was opened.
            val shown = MenuLayout.render(open.script, open.menu, open.player, b.externalFor(open.player),
                b.moneyFor(open.player), b.money.settings.currency) { b.savedFor(it, open.player) }
            try {
                b.menus.update(open, shown)
            } catch (e: WorldException) {
                b.fail("menu '${open.menu.id}': ${e.message}")
            }
            Step.Next
        },

        // Takes items of a material and tag; nothing is taken if the player has fewer than the amount.
        "take_item" to StatementExecutor { b ->
            val viewer = b.player("player")
            val material = b.text("material")
            val amount = b.wholeAmount("amount")
            val tag = b.text("tag")
            // A null result means the player is offline, false means too few items, and only true
            // means items were taken.
            when (b.platform.takeItems(viewer, material, tag, amount)) {
                null -> throw OfflinePlayerException("player ${viewer.name} is not online")
                false -> b.platform.debug("script '${b.run.script.id}' block '${b.block.id}': " +
                    "${viewer.name} has fewer than $amount $material, nothing taken")
                true -> {}
            }
            Step.Next
        },

        "give_kit" to StatementExecutor { b ->
            val viewer = b.player("player")
            val stacks = b.items("items").map(::giveStack)
            if (!b.giveAll(viewer, stacks, key = "items")) {
                throw OfflinePlayerException("player ${viewer.name} is not online")
            }
            Step.Next
        },

        // Picks one reward by its chance, optionally gives it, and enters "then" with it.
        "random_reward" to StatementExecutor { b ->
            val viewer = b.player("player")
            val rewards = b.items("rewards")
            val weights = (b.input("weights") as ListValue).items.map { (it as NumberValue).value }
            val givePlayer = b.boolean("give")
            if (rewards.isEmpty()) b.fail("there are no rewards to pick from", "rewards")
            // No chances at all is allowed, and means every reward is equally likely.
            if (weights.isNotEmpty() && weights.size != rewards.size) {
                b.fail("there are ${rewards.size} rewards but ${weights.size} chances; give one chance " +
                    "per reward, or none for equal chances", "weights")
            }
            val index = try {
                // With no chances every reward weighs 1.0, so three rewards become [1.0, 1.0, 1.0]
                // and each has a one in three chance.
                val chances = weights.ifEmpty { rewards.map { 1.0 } }
                Weighted.pick(chances, b.random)
            } catch (e: IllegalArgumentException) {
                b.fail("chances: ${e.message}", "weights")
            }
            val reward = rewards[index]
            // Unlike give_kit, an offline player here is only logged; the pick still happens and
            // "then" is still entered with the reward.
            if (givePlayer && !b.giveAll(viewer, listOf(giveStack(reward)), key = "rewards")) {
                b.platform.debug("script '${b.run.script.id}' block '${b.block.id}': " +
                    "${viewer.name} is not online, reward not given")
            }
            // The reward output carries its name as plain text, or no name when that text is blank.
            val rewardValue = reward.copy(name = reward.name?.let(::plainText)?.ifBlank { null })
            Step.Enter("then", provided = mapOf(
                "reward" to rewardValue,
                "reward_number" to NumberValue((index + 1).toDouble()),
            ))
        },
    ),
    values = mapOf(
        "has_item" to ValueExecutor { b ->
            val viewer = b.player("player")
            val material = b.text("material")
            val amount = b.wholeAmount("amount")
            val count = b.platform.countItems(viewer, material, b.text("tag"))
                ?: throw OfflinePlayerException("player ${viewer.name} is not online")
            BooleanValue(count >= amount)
        },
    ),
)

/**
 * The viewer's balance as a render-time lookup, or null when this server has no money plugin.
 */
fun Engine.BlockContext.moneyFor(viewer: PlayerValue): (() -> Double)? {
    val host = money.host() ?: return null
    // The balance is read each time the lookup is called, not once here.
    return { host.balance(viewer) }
}

/** Renders an opening menu, reporting a layout mistake against the menu that made it. */
private fun Engine.BlockContext.renderMenu(menu: Menu, viewer: PlayerValue): ShownMenu =
    try {
        MenuLayout.render(run.script, menu, viewer, externalFor(viewer), moneyFor(viewer),
            money.settings.currency) { savedFor(it, viewer) }
    } catch (e: ValueException) {
        fail(e.message ?: "bad menu", "menu")
    }

/** Where a message points: script, version, and block. */
private fun Engine.BlockContext.where(): String =
    "script '${run.script.id}' v${run.script.version} block '${block.id}'"

/** A whole amount of at least 1, read from a number input. */
private fun Engine.BlockContext.wholeAmount(key: String): Int {
    val amount = number(key)
    // NaN also fails here, because NaN never equals its own floor; after this check toInt cannot
    // truncate or clamp, so 3.0 becomes 3 while 2.5, 0 and values above Int.MAX_VALUE are
    // rejected.
    if (amount < 1.0 || amount != floor(amount) || amount > Int.MAX_VALUE) {
        fail("amount must be a whole number of at least 1, got ${Values.display(NumberValue(amount))}", key)
    }
    return amount.toInt()
}

private fun Engine.BlockContext.items(key: String): List<ItemValue> =
    (input(key) as ListValue).items.map { it as? ItemValue ?: fail("expected a list of items", key) }

/** An item value as a stack to give, with its name and lore in MiniMessage. */
private fun giveStack(item: ItemValue): GiveStack = GiveStack(
    material = item.material,
    name = item.name?.let(::toMiniMessage) ?: "",
    lore = item.lore.map(::toMiniMessage),
    amount = item.amount,
)

/** Gives stacks to a player, reporting a bad item against the input that fed it. */
private fun Engine.BlockContext.giveAll(viewer: PlayerValue, stacks: List<GiveStack>, key: String): Boolean =
    try {
        platform.giveItems(viewer, stacks)
    } catch (e: WorldException) {
        // The input named by the exception wins over key, so the error points at the item that
        // caused it.
        fail(e.message ?: "bad item", e.input ?: key)
    }
