package dev.servereditor.engine

/**
 * Blocks backed by other plugins: the economy, WorldGuard and PlaceholderAPI.
 */
internal val INTEGRATION_BLOCKS = BlockExecutors(
    statements = mapOf(
        "give_money" to StatementExecutor { ctx ->
            val eco = ctx.economy()
            val player = ctx.player("player")
            val amount = ctx.money("amount")
            // A zero amount never reaches the economy, so a no-op deposit cannot fail the run.
            if (amount > 0) {
                // A non-null reply is the economy's reason for refusing, and it fails the run
                // against the amount input.
                eco.deposit(player, amount)?.let {
                    ctx.fail("the economy plugin did not give ${player.name} the money: $it", "amount")
                }
            }
            Step.Next
        },
        "set_money" to StatementExecutor { ctx ->
            val eco = ctx.economy()
            val player = ctx.player("player")
            val amount = ctx.money("amount")
            eco.set(player, amount)?.let {
                ctx.fail("could not set the money of ${player.name}: $it", "amount")
            }
            Step.Next
        },
        // Takes the money only when the player has enough and follows `taken`; otherwise follows
        // `refused`. Both report the balance afterwards.
        "take_money" to StatementExecutor { ctx ->
            val eco = ctx.economy()
            val player = ctx.player("player")
            val amount = ctx.money("amount")
            val balance = eco.balance(player)
            when {
                // The balance is checked before withdrawing, and a zero amount counts as taken
                // without calling withdraw. If withdraw returns false, the block still follows
                // refused.
                balance >= amount && (amount == 0.0 || eco.withdraw(player, amount)) ->
                    Step.Enter("taken", provided = mapOf("balance" to NumberValue(eco.balance(player))))
                else -> {
                    ctx.platform.debug(
                        "script '${ctx.run.script.id}' block '${ctx.block.id}': ${player.name} has " +
                            "${Values.display(NumberValue(balance))}, not ${Values.display(NumberValue(amount))}; nothing taken",
                    )
                    // The balance is read again after the attempt rather than reusing the earlier
                    // value.
                    Step.Enter("refused", provided = mapOf("balance" to NumberValue(eco.balance(player))))
                }
            }
        },
    ),
    values = mapOf(
        "money_of" to ValueExecutor { ctx -> NumberValue(ctx.economy().balance(ctx.player("player"))) },
        "has_money" to ValueExecutor { ctx ->
            BooleanValue(ctx.economy().balance(ctx.player("player")) >= ctx.money("amount"))
        },
        "location_in_worldguard_region" to ValueExecutor { ctx ->
            val wg = ctx.worldGuard()
            val location = ctx.input("location") as LocationValue
            // Region names are lowercased before the lookup, so "Spawn" and "spawn" match the same
            // region.
            BooleanValue(wg.contains(location, ctx.text("region").lowercase()))
        },
        "worldguard_region_member" to ValueExecutor { ctx ->
            val wg = ctx.worldGuard()
            val player = ctx.player("player")
            // An empty world text counts as no world, the same as leaving the input out.
            val world = (ctx.optional("world") as TextValue?)?.value?.ifEmpty { null }
            // Any role other than exactly "owner" checks for plain membership.
            BooleanValue(wg.isMember(player, ctx.text("region").lowercase(), world, ctx.text("role") == "owner"))
        },
        // Falls back to the placeholder token itself when it cannot be resolved or sanitized.
        "placeholder_text" to ValueExecutor { ctx ->
            val placeholders = ctx.platform.placeholders
                ?: ctx.fail("PlaceholderAPI is not installed on this server any more")
            val token = ctx.text("placeholder")
            val player = ctx.optional("player") as PlayerValue?
            val resolved = placeholders.resolve(player, token)?.let { ExternalPlaceholders.sanitize(it) }
            TextValue(resolved ?: token)
        },
    ),
)

/** The configured economy host, or a run failure if it is not running. */
private fun Engine.BlockContext.economy(): EconomyHost =
    money.host() ?: fail(
        "config.yml (plugins/server-editor) says economy mode: vault, and Vault or its economy plugin is not running on this server any more",
    )

/** The platform's WorldGuard host, or a run failure if WorldGuard is not running. */
private fun Engine.BlockContext.worldGuard(): WorldGuardHost =
    platform.worldGuard ?: fail("WorldGuard is not running on this server any more")

/** A money input, checked to be a valid amount; fails the run otherwise. */
private fun Engine.BlockContext.money(key: String): Double {
    val amount = number(key)
    // Every money block goes through this check, so a negative amount or one above Money.MAX never
    // reaches the economy.
    if (!Money.validAmount(amount)) {
        fail("the amount of money must be 0 to ${Values.display(NumberValue(Money.MAX))}, got ${Values.display(NumberValue(amount))}", key)
    }
    return amount
}
