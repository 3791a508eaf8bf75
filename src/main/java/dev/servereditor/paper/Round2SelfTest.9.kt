package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Selection
import dev.servereditor.engine.TextValue
import dev.servereditor.graph.TypeRef
import org.bukkit.Location
import org.bukkit.Material

// This file shows part of the class Round2SelfTest. This part holds the steps routine,
// which sets up a gold pressure plate and a stone block, then runs the checks on plate
// triggers and region transitions.
// Members used here and declared elsewhere in the class:
//   private val world: World
//   private val platform: PaperPlatform
//   private val base: Location
//   private fun expect(actual: Any?, expected: Any?): String
//   private fun all(vararg problems: String): String
//   private fun bars(): List<String>
//   private fun at(l: Location): LocationValue
//   private fun capture(): Pair<CommandSender, List<String>>
//   private fun timer()
@Suppress("UnstableApiUsage")
class Round2SelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
    private val tester: PlayerValue,
    private val bars: MutableList<String>,
) {

    private class Probe : EventHandle() {
        var cancels = 0
        override fun onCancel() {
            cancels++
        }
    }

    private fun steps() {
        val plateAt = base.clone().add(30.0, 0.0, 30.0)
        val plate = world.getBlockAt(plateAt).apply { type = Material.LIGHT_WEIGHTED_PRESSURE_PLATE }
        val stone = world.getBlockAt(plateAt.clone().add(3.0, 0.0, 0.0)).apply { type = Material.STONE }

        t.check("steps: the block a player stands on is the pressure plate they are in, else the block under their feet, else nothing") {
            val inPlate = PaperWorld.stoodOn(plateAt.clone().add(0.5, 0.1, 0.5))
            val onStone = PaperWorld.stoodOn(stone.location.add(0.5, 1.0, 0.5))
            val air = PaperWorld.stoodOn(stone.location.add(0.5, 6.0, 0.5))
            all(
                expect(inPlate?.type, Material.LIGHT_WEIGHTED_PRESSURE_PLATE),
                expect(onStone?.type, Material.STONE),
                expect(air, null),
                expect(PaperWorld.isPlate(plate) to PaperWorld.isPlate(stone), true to false),
            )
        }

        t.check("steps: stepping on the gold plate runs the parkour script, which saves the middle of the plate as the checkpoint") {
            bars.clear()
            val h = Probe()
            val runs = plugin.dispatch(
                "player_steps_on",
                stepFired(tester, blockLocation(plate), plate.type.name, true, world.name, h),
            )
            val saved = plugin.saved.get(tester.uuid, "checkpoint", TypeRef.parse("location"))
            t.detail("$saved")
            all(
                expect(runs.map { it.error }, listOf<String?>(null)),
                expect(saved, LocationValue(world.name, plate.x + 0.5, plate.y.toDouble(), plate.z + 0.5)),
                expect(bars(), listOf("✔ Checkpoint saved")),
                expect(h.cancels, 0),
            )
        }

        t.check("steps: a different block or an iron plate does not start it") {
            val gold = plugin.dispatch(
                "player_steps_on",
                stepFired(tester, blockLocation(stone), "STONE", false, world.name, Probe()),
            )
            val iron = plugin.dispatch(
                "player_steps_on",
                stepFired(tester, blockLocation(plate), "HEAVY_WEIGHTED_PRESSURE_PLATE", true, world.name, Probe()),
            )
            all(expect(gold.size, 0), expect(iron.size, 0))
        }

        plate.type = Material.AIR
        stone.type = Material.AIR

        t.check("regions: entering the void region sends the player back to their checkpoint, keeping their facing") {
            platform.fakePlayers.clear()
            platform.fakeTeleports.clear()
            val inVoid = Location(world, 1005.0, -62.0, 1005.0)
            val outside = Location(world, 995.0, -62.0, 995.0)
            platform.fakePlayers[tester.uuid] = at(inVoid.clone().apply { yaw = 77f })

            val enter = plugin.regions.transitions(tester.uuid, tester.name, outside, inVoid)
            val runs = enter.flatMap { (type, fired) -> plugin.dispatch(type, fired) }
            val checkpoint = plugin.saved.get(tester.uuid, "checkpoint", TypeRef.parse("location")) as LocationValue
            val now = platform.fakePlayers[tester.uuid]!!
            t.detail("transitions ${enter.map { it.first }}, teleports ${platform.fakeTeleports.map { it.third }}, now ${now.x}, ${now.y}, ${now.z} yaw ${now.yaw}")

            all(
                expect(enter.map { it.first }, listOf("player_enters_region")),
                expect(runs.map { it.error }, listOf<String?>(null)),
                expect(platform.fakeTeleports.map { it.third }, listOf(true)),
                expect(Triple(now.x, now.y, now.z), Triple(checkpoint.x, checkpoint.y, checkpoint.z)),
                expect(now.yaw, 77.0),
                expect(bars().single().contains("Back to your checkpoint"), true),
            )
        }

        t.check("regions: leaving it is reported once, nothing is reported while moving inside, and overlapping regions each fire") {
            val inside = Location(world, 1005.0, -62.0, 1005.0)
            val inside2 = Location(world, 1006.0, -62.0, 1005.0)
            val outside = Location(world, 995.0, -62.0, 995.0)

            val within = plugin.regions.transitions(tester.uuid, tester.name, inside, inside2)

            val leave = plugin.regions.transitions(tester.uuid, tester.name, inside2, outside)

            val inner = Selection()
            inner.set(1, Selection.Corner(world.name, 1002, -64, 1002))
            inner.set(2, Selection.Corner(world.name, 1008, -60, 1008))
            plugin.regions.save(capture().first, inner, "r2-inner")
            val both = plugin.regions.transitions(tester.uuid, tester.name, outside, inside)
            val regionsOf = both.map { (type, fired) -> type to (fired.provided["region"] as TextValue).value }
            val out = plugin.regions.transitions(tester.uuid, tester.name, inside, outside)
            plugin.regionBook.delete("r2-inner")

            all(
                expect(within, emptyList()),
                expect(leave.map { it.first }, listOf("player_leaves_region")),
                expect(regionsOf, listOf("player_enters_region" to "r2-inner", "player_enters_region" to "void")),
                expect(out.map { it.first }, listOf("player_leaves_region", "player_leaves_region")),
            )
        }

        t.check("regions: the player value, region name and block location come through to the script") {
            val f = regionFired(tester, "arena", LocationValue(world.name, 1.0, 2.0, 3.0), world.name)
            all(
                expect(f.provided["region"], TextValue("arena")),
                expect(f.provided["player"], tester),
                expect(f.matches(mapOf("region" to TextValue("arena"))), true),
                expect(f.matches(mapOf("region" to TextValue("void"))), false),
            )
        }

        platform.fakePlayers.clear()
        timer()
    }

}
