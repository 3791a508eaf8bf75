/*
 * Maps block names to executors: statement executors act on the platform and then return
 * Step.Next, and value executors build a value from the block's inputs. Each executor reads its
 * inputs through the BlockContext by key and reports bad input with c.fail, naming the offending
 * input. The result of c.fail stands where a Double or Boolean is needed, so it never returns
 * normally. Shared helpers below convert seconds to ticks, pass numeric results through
 * Values.number, and format durations.
 */
package dev.servereditor.engine

import dev.servereditor.graph.ValueType
import dev.servereditor.graph.VarScope
import dev.servereditor.graph.VariableDecl

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The first round of block executors: statements and values.
 */
val ROUND_ONE_BLOCKS: BlockExecutors = BlockExecutors(
    mapOf(
        "broadcast_message" to StatementExecutor { c ->
            // A literal message is rendered per reader when placeholders are available.
            if (c.platform.placeholders != null && c.isLiteral("message")) {
                // Each reader gets the message rendered with themselves as viewer, so placeholders
                // resolve per player.
                c.platform.broadcastEach { reader -> c.miniMessage("message", reader) }
            } else {
                // Without placeholder support, or for a message that is not a literal, one
                // rendering goes to everyone.
                c.platform.broadcast(c.miniMessage("message"))
            }
            Step.Next
        },
        "send_title" to StatementExecutor { c ->
            val p = c.player("player")
            val title = c.miniMessage("title", p)
            val subtitle = c.miniMessage("subtitle", p)
            // ticks rejects durations outside 0 to 3600 seconds before converting, e.g. a fade_in
            // of 0.5 seconds becomes 10 ticks.
            val fadeIn = ticks(c, "fade_in")
            val stay = ticks(c, "stay")
            val fadeOut = ticks(c, "fade_out")
            // A false result from showTitle is reported as the player being offline rather than as
            // a block failure.
            if (!c.platform.showTitle(p, title, subtitle, fadeIn, stay, fadeOut)) {
                throw OfflinePlayerException("player ${p.name} is not online")
            }
            Step.Next
        },
        "play_sound" to StatementExecutor { c ->
            val p = c.player("player")
            val sound = c.text("sound")
            val volume = c.number("volume")
            val pitch = c.number("pitch")
            // As with titles, false from playSound means the player is offline.
            if (!c.platform.playSound(p, sound, volume, pitch)) {
                throw OfflinePlayerException("player ${p.name} is not online")
            }
            Step.Next
        },
        "heal_feed" to StatementExecutor { c ->
            val p = c.player("player")
            val heal = c.boolean("heal")
            val feed = c.boolean("feed")
            // As with titles, false from healFeed means the player is offline.
            if (!c.platform.healFeed(p, heal, feed)) {
                throw OfflinePlayerException("player ${p.name} is not online")
            }
            Step.Next
        },
        "leaderboard_hologram" to StatementExecutor { c ->
            val name = c.text("variable")
            val decl: VariableDecl? = c.run.script.vars[name]
            // The leaderboard ranks a number variable saved per player, so a name missing from
            // this script's declarations fails here as well.
            if (decl == null || decl.scope != VarScope.PLAYER || decl.type.base != ValueType.NUMBER) {
                c.fail("'$name' must be a number variable saved per player, declared in this script", "variable")
            }
            val at = c.input("location") as LocationValue
            val title = c.miniMessage("title")
            val count = c.number("count")
            // The floor check rejects fractions: 2.5 fails, 20 passes and 21 fails.
            if (count < 1 || count > MAX_LEADERBOARD_LINES || count != floor(count)) {
                c.fail("lines must be a whole number from 1 to $MAX_LEADERBOARD_LINES, got $count", "count")
            }
            val refresh = c.number("refresh_seconds")
            // Refresh becomes ticks in the spec below, so 1.5 seconds is stored as 30.
            if (refresh < 1) c.fail("refresh must be at least 1 second, got $refresh", "refresh_seconds")
            val format = c.miniMessage("line_format")
            // The spec carries the script and block ids with the variable name, position, title,
            // line count, refresh ticks and line format.
            val spec = HologramSpec(
                c.run.script.id, c.block.id, name,
                at.world, at.x, at.y, at.z, title, count.toInt(),
                Math.round(refresh * 20), format,
            )
            // A false result from register is reported against the location input.
            if (!c.leaderboards.register(spec, c.now)) {
                c.fail(
                    "the hologram could not be placed in world '${at.world}' (is it loaded? an entity limit may have refused it)",
                    "location",
                )
            }
            Step.Next
        },
    ),
    mapOf(
        "math" to ValueExecutor { c ->
            val a = c.number("a"); val b = c.number("b")
            val op = c.text("operation")
            val result = when (op) {
                "add" -> a + b
                "subtract" -> a - b
                "multiply" -> a * b
                "divide" -> {
                    // Rejecting a zero divisor here also rules out 0 / 0.
                    if (b == 0.0) c.fail("cannot divide by zero", "b")
                    a / b
                }
                else -> c.fail("unknown operation '$op'", "operation")
            }
            // A ValueException from Values.number becomes a block failure carrying its message.
            finite(c, result)
        },
        // Equality is judged with tolerance, so 0.1 + 0.2 equals 0.3.
        "compare" to ValueExecutor { c ->
            val a = c.number("a"); val b = c.number("b")
            // Because gt and lt also require inequality, 1.0000000001 against 1.0 is false for gt
            // but true for ge.
            val equal = abs(a - b) < EPSILON
            val op = c.text("operator")
            BooleanValue(
                when (op) {
                    "eq" -> equal
                    "ne" -> !equal
                    "gt" -> a > b && !equal
                    "ge" -> a > b || equal
                    "lt" -> a < b && !equal
                    "le" -> a < b || equal
                    else -> c.fail("unknown operator '$op'", "operator")
                },
            )
        },
        "logic" to ValueExecutor { c ->
            val a = c.boolean("a")
            val op = c.text("operation")
            // The b input is read only when needed, so and with a false a, or or with a true a,
            // never evaluates b.
            BooleanValue(
                when (op) {
                    "and" -> a && c.boolean("b")
                    "or" -> a || c.boolean("b")
                    else -> c.fail("unknown operation '$op'", "operation")
                },
            )
        },
        "not" to ValueExecutor { c -> BooleanValue(!c.boolean("value")) },
        "random_number" to ValueExecutor { c ->
            val min = c.number("min"); val max = c.number("max")
            if (min > max) c.fail("min ($min) is above max ($max)", "min")
            if (c.boolean("whole_numbers")) {
                // ceil and floor narrow the range to whole numbers: min 1.2 and max 1.8 give lo 2
                // and hi 1, which fails below.
                val lo = ceil(min); val hi = floor(max)
                if (lo > hi) c.fail("there is no whole number from $min to $max", "min")
                // Keeps the range well inside what a double holds exactly.
                if (abs(lo) > 1e15 || abs(hi) > 1e15) c.fail("numbers this large are not supported", "max")
                // The upper bound of nextLong is exclusive, hence hi + 1, so min 1 and max 6 can
                // yield 6.
                NumberValue(c.random.nextLong(lo.toLong(), hi.toLong() + 1).toDouble())
            } else {
                // nextDouble lies in [0, 1), so the result can equal min but only reaches max when
                // min equals max.
                finite(c, min + c.random.nextDouble() * (max - min))
            }
        },
        // 'nearest' rounds halves away from zero; 'up' and 'down' round
        // towards positive and negative infinity.
        "round_number" to ValueExecutor { c ->
            val value = c.number("value")
            val places = c.number("decimals")
            if (places < 0 || places > 10 || places != floor(places)) {
                c.fail("decimals must be a whole number from 0 to 10, got $places", "decimals")
            }
            val m = c.text("mode")
            val mode = when (m) {
                "nearest" -> RoundingMode.HALF_UP
                "up" -> RoundingMode.CEILING
                "down" -> RoundingMode.FLOOR
                else -> c.fail("unknown mode '$m'", "mode")
            }
            // BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 at 2
            // decimals becomes 2.68; with up, -1.25 at 1 decimal becomes -1.2.
            finite(c, BigDecimal.valueOf(value).setScale(places.toInt(), mode).toDouble())
        },
        // Whole seconds of the wall clock.
        "current_time" to ValueExecutor { c -> NumberValue(floor(c.wallClockMillis / 1000.0)) },
        "seconds_since" to ValueExecutor { c ->
            finite(c, floor(c.wallClockMillis / 1000.0) - c.number("timestamp"))
        },
        "duration_text" to ValueExecutor { c -> TextValue(durationText(c.number("seconds"))) },
        "join_text" to ValueExecutor { c ->
            val parts = listOf(c.text("a"), c.text("b")) + listOf("c", "d").map { c.text(it) }.filter { it.isNotEmpty() }
            // a and b are always kept, even when empty, while empty c and d are dropped: x, y,
            // empty, z joined by a dash gives x-y-z.
            TextValue(parts.joinToString(c.text("separator")))
        },
        // Plain notation, never an exponent.
        "number_to_text" to ValueExecutor { c ->
            val value = c.number("value")
            // Without a decimals input, Values.display decides the format.
            val decimals = (c.optional("decimals") as NumberValue?)?.value
            if (decimals == null) {
                TextValue(Values.display(NumberValue(value)))
            } else {
                if (decimals < 0 || decimals > 10 || decimals != floor(decimals)) {
                    c.fail("decimals must be a whole number from 0 to 10, got $decimals", "decimals")
                }
                // toPlainString keeps large values free of an exponent: 1e20 at 0 decimals prints
                // as 100000000000000000000.
                TextValue(BigDecimal.valueOf(value).setScale(decimals.toInt(), RoundingMode.HALF_UP).toPlainString())
            }
        },
        "player_name" to ValueExecutor { c -> TextValue(c.player("player").name) },
    ),
)

/**
 * Used both in the count check and in its error text.
 */
const val MAX_LEADERBOARD_LINES = 20

// Floating point drift: 0.1 + 0.2 is 0.30000000000000004.
private const val EPSILON = 1e-9

private fun ticks(c: Engine.BlockContext, key: String): Int {
    val seconds = c.number(key)
    if (seconds < 0 || seconds > 3600) c.fail("$key must be from 0 to 3600 seconds, got $seconds", key)
    // 20 ticks per second, rounded: 2.33 seconds is 46.6, which becomes 47 ticks.
    return Math.round(seconds * 20).toInt()
}

private fun finite(c: Engine.BlockContext, value: Double): NumberValue =
    try {
        Values.number(value)
    } catch (e: ValueException) {
        // Falls back to a generic message when the exception carries none.
        c.fail(e.message ?: "bad number")
    }

/**
 * The two largest units of a duration, e.g. `2d 5h` or `3m`. Fractions
 * of a second round up; negative durations count as zero.
 */
fun durationText(seconds: Double): String {
    // Drops the smaller unit when it is zero, so 7200 seconds prints as 2h, not 2h 0m.
    fun two(big: Long, bigUnit: String, small: Long, smallUnit: String): String =
        if (small == 0L) "$big$bigUnit" else "$big$bigUnit $small$smallUnit"

    // Rounding up comes before clamping: 59.2 becomes 60 and prints as 1m, while -5 becomes 0 and
    // prints as 0s.
    val total = ceil(seconds).toLong().coerceAtLeast(0L)
    // For 90061 seconds the split is 1 day, 1 hour, 1 minute and 1 second.
    val d = total / 86400
    val h = total % 86400 / 3600
    val m = total % 3600 / 60
    val s = total % 60
    // The largest nonzero unit picks the pair, so 90061 prints as 1d 1h and 86401 as 1d, with
    // seconds never shown beside days.
    return when {
        d > 0L -> two(d, "d", h, "h")
        h > 0L -> two(h, "h", m, "m")
        m > 0L -> two(m, "m", s, "s")
        else -> "${s}s"
    }
}
