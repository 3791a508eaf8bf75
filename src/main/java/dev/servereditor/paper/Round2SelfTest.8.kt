package dev.servereditor.paper

import dev.servereditor.engine.LocationValue
import java.util.UUID
import org.bukkit.Location
import org.bukkit.Material

class Round2SelfTest(private val t: SelfTestHooks) {

  private fun looking() {
    val base = getBase().clone().add(0.0, 0.0, 30.0)
    val b = base
    val eye = Location(getWorld(), b.x + 0.5, b.y + 0.9, b.z + 0.5, -90f, 0f)   // yaw -90 faces +x
    fun block(dx: Int) = getWorld().getBlockAt(b.blockX + dx, b.blockY, b.blockZ)
    for (dx in 0..14) block(dx).type = Material.AIR
    block(10).type = Material.STONE

    t.check("look: a ray from the eyes finds the block within the distance, and not beyond it") {
      val near = PaperWorld.look(eye, null, 4.0, false)
      val far = PaperWorld.look(eye, null, 12.0, false)
      all(
        expect(near.block, null),
        expect(far.block?.type, "STONE"),
        expect(far.block?.at, LocationValue(getWorld().name, block(10).x, block(10).y, block(10).z)),
        expect(far.entity, null)
      )
    }

    t.check("look: grass is looked through, and water only stops the ray when asked to") {
      block(5).type = Material.GRASS
      val grass = PaperWorld.look(eye, null, 12.0, false)
      block(5).type = Material.WATER
      val dry = PaperWorld.look(eye, null, 12.0, false)
      val wet = PaperWorld.look(eye, null, 12.0, true)
      block(5).type = Material.AIR
      all(
        expect(grass.block?.type, "STONE"),
        expect(dry.block?.type, "STONE"),
        expect(wet.block?.type, "WATER")
      )
    }

    t.check("look: the nearest entity in front of the block is found, one behind the block is not, and the looker is never their own target") {
      val seen = looking("det-look-${UUID.randomUUID()}") { at(b.x + 5.5, b.y, b.z + 0.5) }
      val hidden = looking("det-hidden-${UUID.randomUUID()}") { at(b.x + 12.5, b.y, b.z + 0.5) }
      try {
        val outcome = PaperWorld.look(eye, null, 12.0, false)
        all(expect(outcome.entity?.name, seen.name), expect(outcome.block?.type, "STONE"))
      } finally {
        seen.remove()
        hidden.remove()
      }
    }

    t.check("look: through the platform a made-up player looks where its eyes say, and an unknown player is offline") {
      val ghost = fake(8)
      getPlatform().fakeEyes[ghost.uuid] = eye
      val seen = getPlatform().lookTarget(ghost, 12.0, false)
      val up = getPlatform().lookTarget(ghost, 12.0, false).also {
        getPlatform().fakeEyes[ghost.uuid] = Location(getWorld(), eye.x, eye.y, eye.z, 0f, -90f)
      }
      val sky = getPlatform().lookTarget(ghost, 12.0, false)          // pitch -90 looks up: nothing there
      getPlatform().fakeEyes.remove(ghost.uuid)
      all(
        expect(seen?.block?.type, "STONE"),
        expect(up?.block?.type, "STONE"),
        expect(sky?.block, null),
        expect(getPlatform().lookTarget(fake(9), 5.0, false), null)
      )
    }

    write(
      "r2-look", """{"format":1,"id":"r2-look","version":1,
            "triggers":[{"id":"t","type":"entity_click","inputs":{"tag":{"literal":"look"}},"entry":"i"}],
            "blocks":[
              {"id":"i","type":"if_else","inputs":{"condition":{"block":"has"}},"slots":{"then":"set","else":"none"}},
              {"id":"has","type":"has_target","inputs":{"player":{"provided":"player"},"what":{"literal":"block"},"max_distance":{"literal":12}}},
              {"id":"set","type":"set_block","inputs":{"location":{"block":"tb"},"block_type":{"literal":"GLASS"}}},
              {"id":"tb","type":"target_block","inputs":{"player":{"provided":"player"},"max_distance":{"literal":12}}},
              {"id":"none","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"nothing in sight"}}}]}"""
    )
    t.check("look: a script checks it is looking at a block before setting the block it looks at to glass") {
      block(10).type = Material.STONE
      run("r2-look", "entity_click", mapOf("TAG" to "look"), trigger("entity_click", "look"), "fan")
      expect(block(10).type.name, "GLASS")
    }
    steps()
  }
}
