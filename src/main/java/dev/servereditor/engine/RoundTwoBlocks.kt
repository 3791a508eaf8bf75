package dev.servereditor.engine

import dev.servereditor.engine.Engine.BlockContext
import dev.servereditor.graph.ValueType
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** The round-two blocks: event actions ([cancel_event], [auto_pickup]) and world actions and queries. */
val ROUND_TWO_BLOCKS: BlockExecutors = BlockExecutors(
    statements = mapOf(
        // fails instead of doing nothing when there is no open event to cancel
        "cancel_event" to StatementExecutor { c ->
            c.openEvent("cancel it").cancel()
            Step.Next
        },
        // if the event was already canceled there is nothing to pick up, so it only logs
        "auto_pickup" to StatementExecutor { c ->
            val player = c.player("player")
            val includeExperience = c.boolean("include_experience")
            val event = c.openEvent("pick up its drops")

            // The canceled check comes first, so a canceled event only logs and never reaches
            // autoPickup or its failure.
            if (event.canceled) {
                c.platform.debug("script '${c.run.script.id}' block '${c.block.id}': event was canceled, nothing to pick up")
            } else if (!event.autoPickup(player, includeExperience)) {
                c.fail(
                    "Auto-pickup only works when a player breaks a block " +
                        "(use it under \u201cWhen a player breaks a block\u201d)",
                )
            }
            Step.Next
        },
        "teleport" to StatementExecutor { c ->
            val entity = c.input("entity")
            val location = c.input("location") as LocationValue
            val keepFacing = c.boolean("keep_facing")

            // an entity that is no longer there fails here (OfflinePlayerException)
            if (!c.world("location") { c.platform.teleport(entity, location, keepFacing) }) {
                throw OfflinePlayerException("${entity.describe()} is not here")
            }
            Step.Next
        },
        "set_block" to StatementExecutor { c ->
            val location = c.input("location") as LocationValue
            val blockType = c.text("block_type")
            val mode = IfOccupied.parse(c.text("if_occupied"))
                ?: c.fail("unknown if_occupied '${c.text("if_occupied")}'", "if_occupied")

            c.world("block_type") { c.platform.setBlock(location, blockType, mode) }
            Step.Next
        },
        // the player list is copied once; each body pass takes the next player
        "for_each_player" to StatementExecutor { c ->
            val state = (c.state as ArrayDeque<RtValue>?)
                ?: ArrayDeque((c.input("players") as ListValue).items)
            // Keeping the deque in the block's state lets each return after a body pass continue
            // the same copy instead of copying the full list again.
            c.state = state

            if (state.isEmpty()) {
                Step.Next
            } else {
                // The player is taken off before the body runs, and again = true brings the run
                // back here. An empty list skips the body entirely.
                Step.Enter("body", again = true, provided = mapOf("player" to state.removeFirst()))
            }
        },
    ),
    values = mapOf(
        "location_in_region" to ValueExecutor { c ->
            val location = c.input("location") as LocationValue
            BooleanValue(c.region("region").contains(location))
        },
        // online players in the region, sorted by lowercase name
        "players_in_region" to ValueExecutor { c ->
            val region = c.region("region")
            // Sorting by lowercase name gives one order for names that differ only in case.
            val inside = c.platform.onlinePlayers()
                .filter { region.contains(it.at) }
                .map { it.player }
                .sortedBy { it.name.lowercase() }
            ListValue(inside, ValueType.PLAYER)
        },
        "target_block" to ValueExecutor { c ->
            val player = c.player("player")
            val maxDistance = c.distance()
            // Only the exact text "hit" passes true. A null result means the player is not online,
            // which is different from seeing nothing.
            val hit = c.platform.lookTarget(player, maxDistance, c.text("fluids") == "hit")
                ?: throw OfflinePlayerException("player ${player.name} is not online")
            (hit.block ?: c.fail(
                "${player.name} is not looking at a block within ${Values.display(NumberValue(maxDistance))} " +
                    "blocks. Check with \u201cIs looking at\u201d first.",
                "max_distance",
            )).at
        },
        "target_entity" to ValueExecutor { c ->
            val player = c.player("player")
            val maxDistance = c.distance()
            // This block always passes false for fluids and has no fluids setting of its own.
            val hit = c.platform.lookTarget(player, maxDistance, fluids = false)
                ?: throw OfflinePlayerException("player ${player.name} is not online")
            hit.entity ?: c.fail(
                "${player.name} is not looking at an entity within ${Values.display(NumberValue(maxDistance))} " +
                    "blocks. Check with \u201cIs looking at\u201d first.",
                "max_distance",
            )
        },
        "has_target" to ValueExecutor { c ->
            val player = c.player("player")
            val hit = c.platform.lookTarget(player, c.distance(), c.text("fluids") == "hit")
                ?: throw OfflinePlayerException("player ${player.name} is not online")
            BooleanValue(
                when (val what = c.text("what")) {
                    "entity" -> hit.entity != null
                    "block" -> hit.block != null
                    "anything" -> hit.block != null || hit.entity != null
                    else -> c.fail("unknown target '$what'", "what")
                },
            )
        },
        "entity_location" to ValueExecutor { c ->
            val entity = c.input("entity")
            val part = BodyPart.parse(c.text("part"))
                ?: c.fail("unknown part '${c.text("part")}'", "part")

            c.platform.locationOf(entity, part) ?: throw OfflinePlayerException("${entity.describe()} is not here")
        },
        // a block has no facing, so yaw and pitch are left at their defaults
        "block_location" to ValueExecutor { c ->
            val location = c.input("location") as LocationValue
            // Flooring rounds toward negative infinity, so x = -0.3 gives the corner -1 and the
            // center -0.5, not 0 and 0.5.
            val x = floor(location.x)
            val y = floor(location.y)
            val z = floor(location.z)
            when (val position = c.text("position")) {
                "corner" -> LocationValue(location.world, x, y, z)
                "center" -> LocationValue(location.world, x + 0.5, y + 0.5, z + 0.5)
                "bottom_center" -> LocationValue(location.world, x + 0.5, y, z + 0.5)
                "top_center" -> LocationValue(location.world, x + 0.5, y + 1.0, z + 0.5)
                else -> c.fail("unknown position '$position'", "position")
            }
        },
        // with relative_to_facing, the x and z offsets are turned by the location's yaw
        "offset_location" to ValueExecutor { c ->
            val location = c.input("location") as LocationValue
            val x = c.number("x")
            val y = c.number("y")
            val z = c.number("z")
            val relative = c.boolean("relative_to_facing")

            // Yaw is stored in degrees, and cos and sin need radians.
            val yaw = Math.toRadians(location.yaw.toDouble())
            // At yaw 0, x = 1 and z = 2 give worldX = -1 and worldZ = 2. At yaw 90, they give
            // worldX ≈ -2 and worldZ ≈ -1.
            val (worldX, worldZ) = if (relative) {
                (-cos(yaw) * x - sin(yaw) * z) to (-sin(yaw) * x + cos(yaw) * z)
            } else {
                x to z
            }
            try {
                // Values.number checks each summed coordinate and throws ValueException when one
                // is out of range.
                LocationValue(
                    location.world,
                    Values.number(location.x + worldX).value,
                    Values.number(location.y + y).value,
                    Values.number(location.z + worldZ).value,
                    location.yaw,
                    location.pitch,
                )
            } catch (e: ValueException) {
                // the sum can be out of range even when each input is not
                c.fail(e.message ?: "bad number")
            }
        },
        "block_type_at" to ValueExecutor { c ->
            val location = c.input("location") as LocationValue
            TextValue(c.world("location") { c.platform.blockTypeAt(location) })
        },
    ),
)

/** The body's bound event, or a clear runtime error: the action already happened, it cannot be undone now. */
private fun BlockContext.openEvent(verb: String): EventHandle {
    // The property is copied to a local so the null and finished checks apply to one value. A
    // finished event counts the same as no event.
    val event = event
    if (event != null && !event.finished) return event
    return fail(
        "too late to $verb: the game has already finished the action that started this script. " +
            "This block only works right away, not after a Wait, in a \u201cLater\u2026\u201d part (like " +
            "\u201cLater, when it lands\u201d) or in \u201cIf this run is canceled\u201d.",
    )
}

private fun BlockContext.region(key: String): Region {
    val name = text(key)
    // A region is looked up by its name text, and an unknown name fails against the given port.
    return regions[name] ?: fail(
        "there is no region called '$name'. Make it in the game: /servereditor wand, click two corners, " +
            "then /servereditor region save $name",
        key,
    )
}

/** The max_distance input, which must be from 1 to [MAX_TARGET_DISTANCE] blocks. */
private fun BlockContext.distance(): Double {
    val distance = number("max_distance")
    // Values outside the range fail against the max_distance port, not the block as a whole.
    if (distance < 1.0 || distance > MAX_TARGET_DISTANCE) {
        fail("max distance must be from 1 to ${MAX_TARGET_DISTANCE.toInt()} blocks, got ${Values.display(NumberValue(distance))}", "max_distance")
    }
    return distance
}

const val MAX_TARGET_DISTANCE = 100.0

/**
 * Runs [f] and maps the platform's [WorldException] to a run error against the port [key] the value
 * came from, so an unknown block type names the Block type field instead of failing with no port.
 */
private inline fun <T> BlockContext.world(key: String, f: () -> T): T = try {
    f()
} catch (e: WorldException) {
    // A port named by the platform's exception wins over the caller's key.
    fail(e.message ?: "bad world", e.input ?: key)
}

private fun RtValue.describe(): String = when (this) {
    is PlayerValue -> "player $name"
    is EntityValue -> "entity $uuid"
    else -> type.toString()
}
