package dev.servereditor.engine

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Later sets are added on the right, so a block type they share with the core set replaces the
 * core one.
 */
public val CORE_BLOCKS: BlockExecutors =
    BlockExecutors(
        statements = mapOf(
            "set_variable" to StatementExecutor { ctx ->
                ctx.set(ctx.variable("variable"), ctx.input("value"), "value")
                Step.Next
            },

            "change_variable" to StatementExecutor { ctx ->
                val slot = ctx.variable("variable")
                // The variable must already hold a number; it is never treated as zero.
                val current = ctx.get(slot, "variable") as? NumberValue
                    ?: ctx.fail("variable '${slot.decl.name}' is not a number", "variable")
                ctx.set(slot, Values.number(current.value + ctx.number("amount")), "amount")
                Step.Next
            },

            "if_else" to StatementExecutor { ctx ->
                Step.Enter(if (ctx.boolean("condition")) "then" else "else")
            },

            // State is the count still to run
            "repeat" to StatementExecutor { ctx ->
                val remaining = ctx.state as Long? ?: run {
                    val times = ctx.number("times")
                    // This is checked only on first entry, while state is null. NaN fails too,
                    // since it never equals its floor.
                    if (times < 0 || times != floor(times)) {
                        ctx.fail("repeat count must be a whole number of 0 or more, got $times", "times")
                    }
                    times.toLong()
                }
                // With times 3, the body runs with state 2, 1 and 0, and then the block moves on.
                if (remaining > 0) {
                    ctx.state = remaining - 1
                    Step.Enter("body", again = true)
                } else {
                    Step.Next
                }
            },

            "send_chat_message" to StatementExecutor { ctx ->
                val player = ctx.player("player")
                if (!ctx.platform.sendMessage(player, ctx.miniMessage("message", player))) {
                    throw OfflinePlayerException("player ${player.name} is not online")
                }
                Step.Next
            },

            "log_console" to StatementExecutor { ctx ->
                ctx.platform.log("[${ctx.run.script.id}] ${ctx.text("message")}")
                Step.Next
            },

            // Seconds are converted to ticks, rounded to the nearest tick
            "wait" to StatementExecutor { ctx ->
                val seconds = ctx.number("seconds")
                if (seconds < 0) {
                    ctx.fail("wait must be 0 seconds or more, got $seconds", "seconds")
                }
                // There are 20 ticks per second: 1.5 seconds is 30 ticks, and 0.02 seconds rounds
                // to 0.
                Step.Pause(Math.round(seconds * 20))
            },

            "send_action_bar" to StatementExecutor { ctx ->
                val player = ctx.player("player")
                if (!ctx.platform.sendActionBar(player, ctx.miniMessage("message", player))) {
                    throw OfflinePlayerException("player ${player.name} is not online")
                }
                Step.Next
            },

            // While the key's cooldown runs, enters `on_cooldown` with the remaining seconds
            //  (rounded up); otherwise starts the cooldown and continues.
            "cooldown" to StatementExecutor { ctx ->
                val key = CooldownKey(ctx.run.script.id, ctx.text("key"), ctx.player("player").uuid)
                val remaining = ctx.cooldowns.left(key, ctx.now)
                if (remaining > 0) {
                    // Ticks left are rounded up to whole seconds, so 21 ticks gives 2.
                    val seconds = NumberValue(ceil(remaining / 20.0))
                    // Also store the remaining seconds in the chosen variable, if one is set
                    val slot = ctx.variableOrNull("remaining_variable")
                    if (slot != null) ctx.set(slot, seconds, "remaining_variable")
                    return@StatementExecutor Step.Enter(
                        "on_cooldown",
                        provided = mapOf("remaining_seconds" to seconds),
                        stop = true,
                    )
                }
                // The duration is read only when no cooldown is running, so a bad duration fails
                // only when starting one.
                val duration = ctx.number("seconds")
                if (duration < 0) {
                    ctx.fail("cooldown must be 0 seconds or more, got $duration", "seconds")
                }
                ctx.cooldowns.start(key, ctx.now, Math.round(duration * 20))
                Step.Next
            },
        ),
    ) + ROUND_ONE_BLOCKS + ROUND_TWO_BLOCKS + GUI_BLOCKS + INTEGRATION_BLOCKS

/** Splits a chat line that starts with `/` into the lower-cased command name and its arguments.
 * Returns null when it is not a command or the slash is followed by whitespace. */
public fun parseCommandLine(message: String): Pair<String, List<String>>? {
    if (!message.startsWith("/")) return null
    // Empty pieces are dropped, so repeated spaces give no empty arguments: "/Tp  a b" yields tp
    // with [a, b].
    val words = message.substring(1).split(' ').filter { it.isNotEmpty() }
    val command = words.firstOrNull()
        ?.takeIf { message.length > 1 && !message[1].isWhitespace() }
        ?.lowercase()
        ?: return null
    return command to words.drop(1)
}

/** Escapes backslashes and `<` so the text shows literally in MiniMessage. */
public fun escapeMiniMessage(text: String): String = text.replace("\\", "\\\\").replace("<", "\\<")

/** Whether a command is available: only to ops when [opsOnly] is set, and only with [permission]
 * when it is not empty. */
public fun commandAccess(
    permission: String,
    opsOnly: Boolean,
    isOp: Boolean,
    has: (String) -> Boolean,
): Boolean = (!opsOnly || isOp) && (permission.isEmpty() || has(permission))
