package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.Region
import dev.servereditor.engine.RegionBook
import dev.servereditor.engine.Selection
import java.io.File
import java.util.function.Predicate
import org.bukkit.FluidCollisionMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Tag
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.util.Vector

/**
 * Round 2 self tests that run against the live server.
 */
class Round2SelfTest @JvmOverloads constructor(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
    private val run: Runnable = Runnable { plugin.runSelfTestRound2() },
) {
    /** Waits for the four smoke scripts to load, then runs the tests. */
    fun start() {
        t.whenReady(200, { plugin.lastLoads().keys.containsAll(listOf(
                "smoke-pvp-spawn", "smoke-auto-pickup", "smoke-parkour", "smoke-round-timer")
            ) && plugin.compiler.known("smoke-round-timer") }) { ticks ->
            t.detail("four smoke scripts loaded after $ticks ticks")
            run.run()
        }
    }

    private fun api() {
        t.check("round 2 api: what rays, drops, particles, tags and teleports call exists on this server") {
            val missing = mutableListOf<String>()
            fun need(what: String, f: () -> Any?) = runCatching { f() }
                .onFailure { missing += "$what (${it::class.java.simpleName})" }
            need("World.rayTraceBlocks") {
                World::class.java.getMethod("rayTraceBlocks",
                    Location::class.java, Vector::class.java, Double::class.java,
                    FluidCollisionMode::class.java, Boolean::class.java)
            }
            need("World.rayTraceEntities") {
                World::class.java.getMethod("rayTraceEntities",
                    Location::class.java, Vector::class.java, Double::class.java,
                    Double::class.java, Predicate::class.java)
            }
            need("Block.getDrops(ItemStack, Entity)") {
                Block::class.java.getMethod("getDrops", ItemStack::class.java, Entity::class.java)
            }
            need("BlockBreakEvent.setDropItems and setExpToDrop") {
                BlockBreakEvent::class.java.getMethod("setDropItems", java.lang.Boolean.TYPE)
                BlockBreakEvent::class.java.getMethod("setExpToDrop", Integer.TYPE)
            }
            need("Particle.DUST with DustOptions") {
                check(Particle.DUST.getDataType() == Particle.DustOptions::class.java)
            }
            need("Player.spawnParticle with data") {
                Player::class.java.getMethod("spawnParticle",
                    Particle::class.java, Double::class.java, Double::class.java, Double::class.java,
                    Int::class.java, Double::class.java, Double::class.java, Double::class.java, Double::class.java,
                    Any::class.java)
            }
            need("Entity.teleport(Location)") {
                Entity::class.java.getMethod("teleport", Location::class.java)
            }
            need("Player.giveExp") {
                Player::class.java.getMethod("giveExp", Integer.TYPE)
            }
            need("block tags used by the groups") {
                check(PaperWorld.GROUPS.keys == setOf("ores", "logs", "leaves", "crops") &&
                    PaperWorld.GROUPS.values.all { it.isNotEmpty() })
                check(Tag.PRESSURE_PLATES.getValues().isNotEmpty())
            }
            need("PlayerMoveEvent, PlayerInteractEvent, EntityDamageByEntityEvent handler lists") {
                PlayerMoveEvent.getHandlerList()
                PlayerInteractEntityEvent.getHandlerList()
                EntityDamageByEntityEvent.getHandlerList()
            }
            missing.joinToString("; ").ifEmpty { null }
        }
        t.check("block groups: ores, logs, leaves and crops are the blocks people mean") {
            // True when one of the group's tags holds the material.
            fun inGroup(m: Material, g: String) = PaperWorld.GROUPS[g]?.any { it.isTagged(m) } == true
            val ores = listOf(Material.COAL_ORE, Material.DEEPSLATE_IRON_ORE, Material.DIAMOND_ORE,
                Material.NETHER_QUARTZ_ORE, Material.ANCIENT_DEBRIS, Material.REDSTONE_ORE, Material.COPPER_ORE)
            all(
                ores.filterNot { inGroup(it, "ores") }.let { if (it.isNotEmpty()) "not ores: $it" else null },
                listOf(Material.STONE, Material.DIRT, Material.OAK_LOG, Material.IRON_BLOCK)
                    .filter { inGroup(it, "ores") }.let { if (it.isNotEmpty()) "ores wrongly: $it" else null },
                "logs".takeUnless { inGroup(Material.OAK_LOG, "logs") &&
                    inGroup(Material.STRIPPED_BIRCH_LOG, "logs") &&
                    !inGroup(Material.OAK_PLANKS, "logs") },
                "leaves".takeUnless { inGroup(Material.OAK_LEAVES, "leaves") && !inGroup(Material.OAK_LOG, "leaves") },
                "crops".takeUnless {
                    listOf(Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.PUMPKIN, Material.SUGAR_CANE)
                        .all { inGroup(it, "crops") } && !inGroup(Material.GRASS_BLOCK, "crops")
                },
                "unknown group matched".takeIf { inGroup(Material.DIAMOND_ORE, "no_such_group") },
            )
        }
    }

    private fun regionsAndScripts() {
        t.check("regions: spawn, void and arena exist, and the four round 2 smoke scripts loaded with no issue") {
            val problems = listOf("smoke-pvp-spawn", "smoke-auto-pickup", "smoke-parkour", "smoke-round-timer")
                .map { id -> plugin.lastLoads()[id].let { r ->
                    if (plugin.scripts.current(id)?.version != 1 || r == null || r.issues.isNotEmpty())
                        "$id: ${r?.issues ?: "not loaded"}" else null
                }}
            all(
                *problems.toTypedArray(),
                expect(plugin.regionBook.all().map { it.name }.containsAll(listOf("spawn", "void", "arena")), true),
            )
        }
        t.check("regions: saving writes regions.json, and a fresh book reads back what was saved") {
            val (sender, lines) = capture()
            val sel = Selection().apply {
                set(1, Selection.Corner(world.name, 5, 70, -5))
                set(2, Selection.Corner(world.name, -5, 60, 5))
            }
            plugin.regions.save(sender, sel, "R2-Keep")
            plugin.regions.save(sender, sel, "r2-temp")
            val region = plugin.regionBook.get("r2-keep")
            t.detail(lines.joinToString(" | "))
            all(
                expect(region, Region.of("r2-keep", world.name, -5, 60, -5, 5, 70, 5)),
                expect(lines.first(), "Cube Code › ✔ Region r2-keep saved · 11 × 11 × 11 in ${world.name}"),
            )
        }
        // regions.json is written off the main thread; wait for it before reading it back.
        t.whenReady(200, { File(plugin.dataFolder, "regions.json").let {
                it.isFile && it.readText().contains("r2-temp") } }) { ticks ->
            t.check("regions: regions.json holds every region, written off the main thread") {
                val fresh = RegionBook().also {
                    it.load(File(plugin.dataFolder, "regions.json").readText())
                }
                t.detail("written after $ticks ticks: ${fresh.all().map { r -> r.name }}")
                expect(fresh.all(), plugin.regionBook.all())
            }
            regionCommands()
        }
    }

}
