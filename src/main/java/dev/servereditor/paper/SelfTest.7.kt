package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.Limits
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Chest
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemStack

// Runs the engine's checks against the real server.
class SelfTest(private val plugin: ServerEditorPlugin) : SelfTestHooks {

    private var detail = ""

    // ---- checks ----

    private fun spawnCaps() {
        val launches = "smoke-launch"
        plugin.engine.enable(launches)

        // Entities the script currently has in the world.
        fun alive(): Int = plugin.engine.entities.count(launches)

        // Fires the launch trigger `launch` times under changed limits and returns the refusals.
        fun capped(change: (Limits) -> Limits, launch: Int): List<String> {
            val limits = plugin.engine.limits
            val before = records().size
            plugin.engine.limits = change(limits)
            try {
                repeat(launch) { fire(launches, "t_launch") }
            } finally {
                plugin.engine.limits = limits
            }
            return records().drop(before).map { "${it.kind} at ${it.where}: ${it.message}" }
        }

        check("spawn caps: past the per-script cap the spawn is refused and recorded") {
            val refused = capped({ it.copy(entitiesPerScript = 2) }, 3)
            detail = refused.joinToString()
            all(
                expect(alive(), 2),
                expect(plugin.tracker.inFlight.count { it.landing.run.script.id == launches }, 2),
                expect(plugin.engine.pendingDeferred(launches), 2),
                expect(refused,
                    listOf("ENTITY_LIMIT at f_launch: spawn refused: script already has 2 spawned entities in the world")),
            )
        }
        check("spawn caps: the per-tick spawn rate refuses spawns past it in one tick") {
            val now = plugin.engine.entities.spawnedThisTick
            val refused = capped({ it.copy(spawnsPerTick = now + 1) }, 2)
            detail = refused.joinToString()
            all(
                expect(alive(), 3),
                expect(refused.map { it.substringBefore(":") }, listOf("ENTITY_LIMIT at f_launch")),
                if ("this tick" in refused.single()) null else "not the rate cap",
            )
        }
        check("spawn caps: the global cap counts every script's entities") {
            val total = plugin.engine.entities.total
            val refused = capped({ it.copy(entitiesTotal = total + 1, spawnsPerTick = 1000) }, 2)
            detail = "$total before; " + refused.joinToString()
            all(
                expect(alive(), 4),
                expect(refused.map { it.substringBefore(":") }, listOf("ENTITY_LIMIT at f_launch")),
                if ("scripts already have" in refused.single()) null else "not the global cap",
            )
        }
        after(40L) {
            check("spawn caps: landed and removed entities leave the count") {
                expect(alive() to plugin.engine.entities.total, 0 to 0)
            }
        }
    }

    private fun tickYield() {
        val limits = plugin.engine.limits
        val smoke = "smoke-tick"
        val recordsBefore = records().size
        var run: Run? = null
        var firstTick = 0L
        check("tick budget: a run over the budget yields instead of failing, and /servereditor runs shows it") {
            plugin.engine.limits = limits.copy(blocksPerTick = 30)
            val (r, said) = fire(smoke, "t_click")
            run = r
            firstTick = plugin.engine.now
            val view = Messages.runs(plugin.engine.live(), plugin.engine.now, { version(it) },
                limits = plugin.engine.limits).map(::plain)
            detail = "${r.instructions} blocks ran, then it yielded; ${view.getOrNull(1)}"
            all(
                expect(r.status to r.yielded, RunStatus.PAUSED to true),
                expect(r.error, null),
                expect(said, emptyList<String>()),
                expect(view.getOrNull(1),
                    "\u2022 $smoke v1 \u00b7 1 busy \u00b7 1/${limits.liveRunsPerScript}"),
            )
        }
        after(10L) {
            check("tick budget: it carries on from the same block over the next ticks, locals intact, nothing run twice") {
                val r = run ?: return@check "no run"
                val said = drain()
                detail = "done after ${plugin.engine.now - firstTick} ticks at 30 blocks a tick"
                all(
                    expect(r.status, RunStatus.DONE),
                    expect(r.instructions, 83),
                    expect(global("tick_result"), NumberValue(40.0)),
                    expect(said, listOf("\u25cf Tick yield: x = 40")),
                    expect(records().size, recordsBefore),
                    expect(plugin.engine.liveRuns(smoke), 0),
                )
            }
        }
        after(1L) {
            check("tick budget: seven yielding runs in a row are not sandbox hits (5 would disable the script)") {
                repeat(7) { fire(smoke, "t_click") }
                expect(plugin.engine.liveRuns(smoke), 7)
            }
        }
        after(60L) {
            check("tick budget: all seven finished, the script is still enabled and no error was recorded") {
                val said = drain()
                plugin.engine.limits = limits
                all(
                    expect(said.size, 7),
                    expect(plugin.engine.liveRuns(smoke), 0),
                    expect(plugin.engine.isDisabled(smoke), false),
                    expect(records().size, recordsBefore),
                )
            }
            after(1L) { explosions() }
        }
    }

    private fun explosions() {
        val smoke = "smoke-explosion"
        val limits = plugin.engine.limits
        val spot = Location(world, 200.5, -60.5, 200.5)
        for (cx in 11 until 14) {
            for (cz in 11 until 14) {
                world.setChunkForceLoaded(cx, cz, true)
            }
        }
        val contents = listOf(
            Material.DIAMOND, Material.EMERALD, Material.GOLD_INGOT, Material.IRON_INGOT,
            Material.COPPER_INGOT, Material.COAL, Material.REDSTONE, Material.LAPIS_LAZULI,
            Material.QUARTZ, Material.AMETHYST_SHARD, Material.NETHERITE_INGOT, Material.STICK,
            Material.STRING, Material.FEATHER, Material.FLINT, Material.LEATHER, Material.BONE,
            Material.PAPER, Material.BOOK, Material.CLAY_BALL, Material.BRICK, Material.NETHER_BRICK,
            Material.SLIME_BALL, Material.GUNPOWDER, Material.SUGAR, Material.EGG, Material.APPLE,
        )
        val recordsBefore = records().size
        plugin.engine.enable(smoke)

        // Removes the dropped items around the blast spot.
        fun clearItems() {
            spot.getNearbyEntitiesByType(Item::class.java, 16.0).forEach { it.remove() }
        }

        // Puts a chest holding `contents` at the spot and blows it up; returns the dropped item types.
        fun blast(changed: Limits): List<Material> {
            val block = spot.block
            block.type = Material.CHEST
            (block.state as Chest).blockInventory.addItem(*contents.map { ItemStack(it) }.toTypedArray())
            plugin.engine.limits = changed
            try {
                fire(smoke, "t_explode")
            } finally {
                plugin.engine.limits = limits
            }
            return spot.getNearbyEntitiesByType(Item::class.java, 16.0).map { it.itemStack.type }
        }

        check("explosion drops: a block-breaking explosion drops every item although the entity caps are 2") {
            val dropped = blast(limits.copy(entitiesPerScript = 2, entitiesTotal = 2))
            detail = "${dropped.size} of ${contents.size} dropped"
            all(
                expect(dropped.containsAll(contents), true),
                expect(records().size, recordsBefore),
            )
        }
        after(1L) {
            clearItems()
            check("explosion drops: past the drop safety cap, extra drops are refused with a warning that is no hit") {
                val dropped = blast(limits.copy(dropsPerExplosion = 10))
                detail = "${dropped.size} of ${contents.size} dropped"
                all(
                    expect(dropped.size < contents.size, true),
                    expect(records().size, recordsBefore),
                )
            }
            clearItems()
        }
        after(1L) {
            val powers = mutableListOf<Float>().also { plugin.platform.explosionPowers = it }
            check("explosion power: a power 50 literal is made with 10 (the default maximum), and with 6 when the maximum is 6") {
                fire(smoke, "t_power")
                plugin.engine.limits = limits.copy(explosionPower = 6.0)
                try {
                    fire(smoke, "t_power")
                } finally {
                    plugin.engine.limits = limits
                }
                detail = "made with $powers"
                all(
                    expect(powers, listOf(10.0f, 6.0f)),
                    expect(records().size, recordsBefore + 1),
                )
            }
            plugin.platform.explosionPowers = null
            after(1L) { cleanups() }
        }
    }
}
