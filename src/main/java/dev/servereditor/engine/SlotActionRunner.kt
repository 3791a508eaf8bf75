package dev.servereditor.engine

import dev.servereditor.graph.SlotAction

/**
 * Runs the buy, sell, give, command, open_menu and close actions of menu slots.
 */
class SlotActionRunner(private val engine: Engine) {
    private val platform: Platform get() = engine.platform
    private val money: Money get() = engine.money

    /**
     * Run one click on [slot] of the open menu [s]. A missing item, a bad value or
     * money that is still loading is reported to the viewer (and, for the first two,
     * to the error log) instead of thrown.
     */
    fun perform(s: MenuSession, slot: Int, click: ClickKind): ActionOutcome {
        val sl = s.menu.slots.firstOrNull { it.slot == slot } ?: return ActionOutcome.NOTHING
        val a = sl.action ?: return ActionOutcome.NOTHING
        if (!SlotActions.acts(click)) return ActionOutcome.NOTHING
        // Names the menu and slot in error-log entries and debug lines.
        val where = "menu '${s.menu.id}' slot $slot"
        return try {
            when (a.type) {
                "buy" -> buy(s, a, SlotActions.item(a, sl.item), where)
                "sell" -> sell(s, a, SlotActions.item(a, sl.item), where)
                "give" -> give(s, a, SlotActions.item(a, sl.item), where)
                "open_menu" -> open(s, a.menu.orEmpty(), where)
                "command" -> command(s, a, where)
                "close" -> {
                    // The predicate closes only this session, so a newer menu the viewer opened
                    // meanwhile stays open.
                    engine.menus.close(s.player.uuid, null) { it === s }
                    ActionOutcome.DONE
                }

                else -> ActionOutcome.NOTHING
            }
        } catch (e: PlayerDataNotLoaded) {
            // Sent only to the viewer, with no error-log entry, since waiting fixes it.
            platform.sendMessage(s.player, toMiniMessage("&#d4d4d4Your money is still loading. Try again in a moment."))
            ActionOutcome.REFUSED
        } catch (e: WorldException) {
            fail(s, where, e.message ?: "bad item")
        } catch (e: ValueException) {
            fail(s, where, e.message ?: "bad value")
        }
    }

    /**
     * Buy: charge the viewer the action's price and give them [item]. A viewer who
     * cannot pay gets the refused message. The money is taken before the item moves;
     * if the items cannot be given, the money is paid back.
     */
    private fun buy(s: MenuSession, a: SlotAction, item: ActionItem, where: String): ActionOutcome {
        // A buy with no price is free: the balance check passes and no withdraw is made.
        val price = a.price ?: 0.0
        val eco = money.host() ?: return fail(
            s, where,
            "money is not available: the config says economy mode vault, and Vault is not ready",
        )
        val before = eco.balance(s.player)
        val vars = mapOf("item" to item.label, "amount" to item.amount.toString(), "price" to Values.display(NumberValue(price)))
        // The balance check runs first, so withdraw is never tried on a short balance (price 10,
        // balance 7 is refused here). A free item skips withdraw; a false withdraw is refused like
        // a short balance.
        if (before < price || (price > 0 && !eco.withdraw(s.player, price))) {
            say(s, a.refusedMessage ?: SlotActions.BUY_REFUSED, vars, eco)
            platform.debug("script '${s.script.id}' $where: ${s.player.name} cannot buy ${item.amount} ${item.material} for $price (has $before)")
            return ActionOutcome.REFUSED
        }
        // Money is already taken here, so every way out below without the item pays it back.
        val given = try {
            platform.giveItems(s.player, listOf(item.stack()))
        } catch (e: WorldException) {
            if (price > 0) eco.deposit(s.player, price)
            // Rethrown after the refund so perform still logs the bad item and tells the viewer.
            throw e
        }
        // Inventory refused the stack: refund and refuse without sending a message.
        if (!given) {
            if (price > 0) eco.deposit(s.player, price)
            return ActionOutcome.REFUSED
        }
        say(s, a.message ?: SlotActions.BUY_DONE, vars, eco)
        after(s, a)
        return ActionOutcome.DONE
    }

    /**
     * Sell: take [item] from the viewer, then pay them the action's payout. If the
     * items cannot be taken, nothing is paid; if paying fails after the take, the
     * items are given back.
     */
    private fun sell(s: MenuSession, a: SlotAction, item: ActionItem, where: String): ActionOutcome {
        // A sell with no payout pays nothing but still takes the items.
        val payout = a.payout ?: 0.0
        val eco = money.host() ?: return fail(
            s, where,
            "money is not available: the config says economy mode vault, and Vault is not ready",
        )
        // The balance is read before anything is taken; its value is not needed here.
        eco.balance(s.player)
        val material = item.material
        val vars = mapOf("item" to item.label, "amount" to item.amount.toString(), "price" to Values.display(NumberValue(payout)))
        // Null from takeItems refuses silently; false sends the refused message.
        val taken = platform.takeItems(s.player, material, "", item.amount) ?: return ActionOutcome.REFUSED
        if (!taken) {
            say(s, a.refusedMessage ?: SlotActions.SELL_REFUSED, vars, eco)
            return ActionOutcome.REFUSED
        }
        if (payout > 0) {
            // A non-null result describes why the deposit failed.
            val failure = eco.deposit(s.player, payout)
            if (failure != null) {
                // Paying failed after the take: put the items back so they are not lost.
                platform.giveItems(s.player, listOf(GiveStack(material, "", emptyList(), item.amount)))
                return fail(s, where, "the economy did not pay ${s.player.name}: $failure")
            }
        }
        say(s, a.message ?: SlotActions.SELL_DONE, vars, eco)
        after(s, a)
        return ActionOutcome.DONE
    }

    /**
     * Give: deliver [item] to the viewer and say so. No money moves; if the
     * inventory refuses the stack, nothing happens and nothing is said.
     */
    private fun give(s: MenuSession, a: SlotAction, item: ActionItem, where: String): ActionOutcome {
        // Refused with no message and no money involved.
        if (!platform.giveItems(s.player, listOf(item.stack()))) return ActionOutcome.REFUSED
        val vars = mapOf("item" to item.label, "amount" to item.amount.toString(), "price" to "0")
        // Without an economy host, {money} renders as empty.
        a.message?.let { say(s, it, vars, money.host()) }
        // Unlike buy and sell, an open menu is not re-rendered after a give.
        if (a.close == true) engine.menus.close(s.player.uuid, null) { it === s }
        return ActionOutcome.DONE
    }

    /**
     * Open menu `id` of the same script, rendered for the viewer like any open.
     */
    private fun open(s: MenuSession, id: String, where: String): ActionOutcome {
        // Only menus of the viewer's current script can be opened.
        val menu = s.script.menus[id] ?: return fail(s, where, "there is no menu '$id' to open")
        val rendered = engine.renderFor(s.script, menu, s.player)
        engine.menus.open(s.player, s.script, menu, s.world, rendered)
        return ActionOutcome.DONE
    }

    /**
     * Command: run `/action.command` AS the viewer. `{player}` becomes their name, so one
     * authored command serves everyone. The menu closes first when the action asks for it.
     */
    private fun command(s: MenuSession, a: SlotAction, where: String): ActionOutcome {
        // Trimmed around the slash so " / spawn " and "/spawn" both become "spawn"; "/give
        // {player} x" for Steve runs "give Steve x".
        val cmd = (a.command ?: "").trim().removePrefix("/").trim()
            .replace("{player}", s.player.name)
        // An empty command neither closes the menu nor runs anything.
        if (cmd.isEmpty()) return ActionOutcome.NOTHING
        // Closing happens before running, so the menu closes even if the command is refused.
        if (a.close == true) engine.menus.close(s.player.uuid, null) { it === s }
        if (!platform.runCommandAs(s.player, cmd)) return ActionOutcome.REFUSED
        platform.debug("script '${s.script.id}' $where: ${s.player.name} runs /$cmd")
        return ActionOutcome.DONE
    }

    /**
     * What happens to the menu after a buy or sell went through: it closes when the
     * action asks for it, otherwise it is re-rendered in place.
     */
    private fun after(s: MenuSession, a: SlotAction) {
        if (a.close == true) {
            engine.menus.close(s.player.uuid, null) { it === s }
            return
        }
        // Only re-render if this session is still the viewer's open menu.
        if (engine.menus.session(s.player.uuid) !== s) return
        engine.menus.update(s, engine.renderFor(s.script, s.menu, s.player))
    }

    /**
     * Send an action's message with this click's own values (item, amount, price)
     * plus {currency} and {money}. An empty message sends nothing.
     */
    private fun say(s: MenuSession, text: String, vars: Map<String, String>, eco: EconomyHost?) {
        // An author's empty message is not null, so it overrides the default and silences it.
        if (text.isEmpty()) return
        val mm = MenuLayout.text(
            s.script,
            s.menu.id,
            text,
            s.player,
            engine.externalFor(s.player),
            { engine.savedValue(it, s.player) },
            { name ->
                when (name) {
                    "money" -> if (eco != null) Values.display(NumberValue(eco.balance(s.player))) else ""
                    "currency" -> money.settings.currency
                    else -> vars[name]
                }
            },
        )
        platform.sendMessage(s.player, mm)
    }

    /**
     * An action that could not run as authored: record it in the error log with the
     * script id, version and place, and tell the viewer the button does not work.
     */
    private fun fail(s: MenuSession, where: String, message: String): ActionOutcome {
        // Script id and version tie the entry to what was authored.
        engine.errors.add(
            RuntimeError(
                ErrorCode.RUNTIME,
                s.script.id,
                s.script.version,
                null,
                null,
                "$where: $message",
            ),
        )
        platform.sendMessage(s.player, toMiniMessage("&#ffb8b0That button does not work right now. Please tell a server admin."))
        // FAILED marks an authoring problem, as against REFUSED, which is the viewer's state.
        return ActionOutcome.FAILED
    }
}
