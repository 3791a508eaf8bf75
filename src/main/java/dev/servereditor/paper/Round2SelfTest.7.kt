package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.BodyPart
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.IfOccupied
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.WorldException
import java.io.File
import java.util.UUID
import kotlin.math.abs
import org.bukkit.Material
import org.bukkit.entity.Cow
import org.bukkit.entity.Item

/**
 * Round 2 checks, run in a live world.
 */
class Round2SelfTest(private val plugin: ServerEditorPlugin, private val t: SelfTestHooks) {

    private val tester = PlayerValue(UUID.fromString(TESTER), "RoundTester")
    private val scriptsDir = File(plugin.dataFolder, "scripts")
    private val said = mutableListOf<String>()

    /** An event handle that counts how often it was cancelled. */
    private class Probe : EventHandle() {
        var cancels = 0

        override fun onCancel() {
            cancels++
        }
    }

    // --- world checks -------------------------------------------------------

    private fun world_() {
        val cow = world.spawn(base.clone().add(14.5, 0.0, 14.5), Cow::class.java) {
            it.setAI(false)
            it.addScoreboardTag("tp")
            it.setRotation(123.0f, 0.0f)
        }
        val goal = base.clone().add(20.5, 0.0, 22.5)
        val spot = base.clone().add(24.0, 0.0, 24.0)
        write("r2-world",
            """{"format":1,"id":"r2-world","version":1,
            "triggers":[{"id":"t","type":"entity_click","inputs":{"tag":{"literal":"tp"}},"entry":"go"}],
            "blocks":[
              {"id":"go","type":"teleport","inputs":{"entity":{"provided":"entity"},"location":${lit(goal)},"keep_facing":{"literal":true}},"next":"gold"},
              ${setBlock(spot, "gold", "GOLD_BLOCK", "replace", "s1")}, ${say(spot, "s1", "skip")},
              ${setBlock(spot, "skip", "DIAMOND_BLOCK", "skip", "s2")}, ${say(spot, "s2", "planks")},
              ${setBlock(spot, "planks", "OAK_PLANKS", "replace", "brk")},
              ${setBlock(spot, "brk", "STONE", "break", "air")},
              ${setBlock(spot, "air", "AIR", "replace", "s3")}, ${say(spot, "s3", null)}]}""")

        t.check("world: the script loads") {
            val r = reload().single { it.id == "r2-world" }
            if (r.ok && r.issues.isEmpty()) null else r.issues.toString()
        }

        t.check("world: teleport moves a real cow and keeps its facing; set block and block type at read the real world") {
            val spotBlock = world.getBlockAt(spot)
            spotBlock.type = Material.AIR
            said.clear()
            val runs = plugin.dispatch("entity_click", entityClickFired(tester, cow, Probe()))
            val told = said()
            val moved = cow.location
            val planksDropped = world.getNearbyEntities(spot.clone().add(0.5, 0.5, 0.5), 3.0, 3.0, 3.0)
                .filterIsInstance<Item>()
                .filter { it.itemStack.type == Material.OAK_PLANKS }
            t.detail("cow now at ${"%.1f, %.1f, %.1f".format(moved.x, moved.y, moved.z)} yaw ${moved.yaw}, said $told, planks on the floor ${planksDropped.size}")
            planksDropped.forEach { it.remove() }
            all(
                expect(runs.map { it.error }, listOf(null)),
                if (abs(moved.x - goal.x) < 0.01 && abs(moved.y - goal.y) < 0.01 && abs(moved.z - goal.z) < 0.01) null
                else "cow is at $moved",
                if (abs(moved.yaw - 123.0f) < 0.5) null else "yaw ${moved.yaw} was not kept",
                expect(told, listOf("GOLD_BLOCK", "GOLD_BLOCK", "AIR")),
                expect(spotBlock.type, Material.AIR),
                expect(planksDropped.size, 1))
        }

        t.check("world: set block with a type that is not a block is a runtime error naming the input, and nothing changes") {
            val spotBlock = world.getBlockAt(spot)
            spotBlock.type = Material.COBBLESTONE
            write("r2-bad-block",
                """{"format":1,"id":"r2-bad-block","version":1,
                "triggers":[{"id":"t","type":"entity_click","inputs":{"tag":{"literal":"bad-block"}},"entry":"b"}],
                "blocks":[{"id":"b","type":"set_block","inputs":{"location":${lit(spot)},"block_type":{"literal":"DIAMOND_SWORD"}}}]}""")
            reload()
            val other = world.spawn(base.clone().add(16.5, 0.0, 16.5), Cow::class.java) {
                it.setAI(false)
                it.addScoreboardTag("bad-block")
            }
            val run = plugin.dispatch("entity_click", entityClickFired(tester, other, Probe()))
                .single { it.script.id == "r2-bad-block" }
            other.remove()
            File(scriptsDir, "r2-bad-block.json").delete()
            reload()
            val still = spotBlock.type
            spotBlock.type = Material.AIR
            all(
                expect(run.error?.input, "block_type"),
                expect(run.error?.message, "'DIAMOND_SWORD' is not a block"),
                expect(still, Material.COBBLESTONE))
        }

        t.check("world: a world that is not loaded is an error for teleport and block type, even for a made-up player") {
            val loc = LocationValue("not-a-world", 0.0, 0.0, 0.0)
            val problems = mutableListOf<String>()
            try {
                platform.teleport(PlayerValue(tester.uuid, "x"), loc, false)
                problems += "teleport"
            } catch (e: WorldException) {
                if (!e.message!!.contains("not loaded")) problems += e.message!!
            }
            try {
                platform.blockTypeAt(loc)
                problems += "blockTypeAt"
            } catch (e: WorldException) {
                if (e.input != "location") problems += "input ${e.input}"
            }
            try {
                platform.setBlock(at(base), "STONE_SWORD", IfOccupied.REPLACE)
                problems += "setBlock"
            } catch (e: WorldException) {
                if (e.input != "block_type") problems += "input ${e.input}"
            }
            val tooHigh = try {
                platform.blockTypeAt(LocationValue(world.name, 0.0, world.maxHeight + 5.0, 0.0))
                "no error"
            } catch (e: WorldException) {
                e.message!!
            }
            t.detail(tooHigh)
            all(
                problems.joinToString().ifEmpty { null },
                if (tooHigh.contains("outside the world")) null else tooHigh)
        }

        t.check("world: location of a real cow and a made-up player, with eyes and center") {
            cow.setRotation(33.0f, 5.0f)
            val feet = platform.locationOf(EntityValue(cow.uniqueId), BodyPart.FEET)!!
            val eyes = platform.locationOf(EntityValue(cow.uniqueId), BodyPart.EYES)!!
            val center = platform.locationOf(EntityValue(cow.uniqueId), BodyPart.CENTER)!!
            val ghost = fake(7)
            platform.fakePlayers[ghost.uuid] = LocationValue(world.name, 1.0, 2.0, 3.0, 40.0, 4.0)
            val ghostAt = platform.locationOf(ghost, BodyPart.FEET)
            platform.fakePlayers.remove(ghost.uuid)
            val gone = platform.locationOf(EntityValue(UUID.randomUUID()), BodyPart.FEET)
            all(
                expect(feet.yaw to feet.pitch, 33.0 to 5.0),
                if (eyes.y > feet.y && center.y > feet.y && center.y < eyes.y + 0.5) null
                else "feet ${feet.y} center ${center.y} eyes ${eyes.y}",
                expect(ghostAt, LocationValue(world.name, 1.0, 2.0, 3.0, 40.0, 4.0)),
                expect(gone, null))
        }

        cow.remove()
        File(scriptsDir, "r2-world.json").delete()
        reload()
        looking()
    }
}
