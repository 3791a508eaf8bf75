package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.BooleanValue
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.Pickup
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Region
import dev.servereditor.engine.RegionBook
import dev.servereditor.engine.Run
import dev.servereditor.graph.TypeRef
import net.kyori.adventure.text.Component
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Cow
import org.bukkit.entity.Entity
import org.bukkit.entity.Item
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import java.io.File

class Round2SelfTest(
  private val plugin: ServerEditorPlugin,
  private val t: SelfTestHooks,
  private var done: () -> Unit,
  private val tester: PlayerValue,
) {
  private val said = mutableListOf<String>()
  private val bars = mutableListOf<String>()

  /** An event handle that counts how often it is cancelled. */
  private class Probe : EventHandle() {
    var cancels = 0
    override fun onCancel() {
      cancels++
    }
  }

  // ── A real tick-counted timer, duration saved, end run ────────────────────────
  //
  // Given a running round whose time_left is 3, when the timer ticks, then the round announces
  // the last seconds, and at 0 the players still in the arena are sent back to the spawn point.

  private fun timer() {
    val arena = plugin.regionBook["arena"]!!
    val inA = fake(11, "inA")
    val inB = fake(12, "inB")
    val lobby = fake(13, "lobby")
    getPlatform().fakePlayers[inA.uuid] = LocationValue(world.name, arena.minX + 2.0, 10.0, arena.minZ + 2.0)
    getPlatform().fakePlayers[inB.uuid] = LocationValue(world.name, arena.maxX - 2.0, 10.0, arena.maxZ - 2.0)
    getPlatform().fakePlayers[lobby.uuid] = LocationValue(world.name, 0.5, 65.0, 0.5)
    for (player in listOf(inA, inB, lobby)) {
      getPlatform().captured.getOrPut(player.uuid) { mutableListOf() }
    }
    getPlatform().fakeTeleports.clear()
    getPlatform().capturedBroadcasts = mutableListOf()

    plugin.saved.set(null, "time_left", TypeRef.parse("number"), NumberValue(3.0))
    plugin.saved.set(null, "round_running", TypeRef.parse("boolean"), BooleanValue(true))

    t.whenReady(160, { getPlatform().fakeTeleports.size >= 2 }) { waited ->
      val said = (getPlatform().capturedBroadcasts ?: emptyList()).toList()
      getPlatform().capturedBroadcasts = null
      t.check(
        "timer: the round counts down on the real timer, announces the last seconds, and sends the arena's players to the spawn point",
      ) {
        t.detail("after $waited ticks: $said")
        all(
          expect(said, listOf("Round · 2s left", "Round · 1s left", "Time is up!")),
          expect(getPlatform().fakeTeleports.map { it.first }.toSet(), setOf(inA.uuid, inB.uuid)),
          expect(getPlatform().fakePlayers[inA.uuid]?.let { Triple(it.x, it.y, it.z) }, Triple(0.5, 65.0, 0.5)),
          expect(getPlatform().fakePlayers[lobby.uuid]?.x, 0.5), // outside the arena: not moved
          expect(getPlatform().captured.getValue(lobby.uuid), emptyList<String>()),
          expect(getPlatform().captured.getValue(inA.uuid), listOf("The round is over. Back to the spawn point!")),
        )
      }

      getPlatform().fakePlayers.clear()
      getPlatform().fakeTeleports.clear()
      getPlatform().captured.keys.removeAll(setOf(inA.uuid, inB.uuid, lobby.uuid))
      getPlatform().testInventories.clear()
      getPlatform().testFeet.clear()
      getPlatform().fakeEyes.clear()
      done()
    }
  }

  // ── Phase 2: restart keeps the regions, and the protection still holds ────────

  private fun phase2() {
    t.check("restart: regions.json was read: every region saved before the restart is back, exactly") {
      val names = plugin.regionBook.all().map { it.name }
      t.detail(names.toString())
      all(
        expect(names, listOf("arena", "r2-keep", "spawn", "void")),
        expect(plugin.regionBook["r2-keep"], Region.of("r2-keep", world.name, -5, 60, -5, 5, 70, 5)),
        expect(plugin.regionBook["arena"]?.world, world.name),
      )
    }

    t.check("restart: the scripts that name regions loaded at startup, since the regions are read before them") {
      val missing =
        listOf("smoke-pvp-spawn", "smoke-auto-pickup", "smoke-parkour", "smoke-round-timer").filter {
          plugin.scripts.current(it) == null
        }
      if (missing.isEmpty()) null else "not loaded: $missing"
    }

    t.check("restart: the spawn protection still works from the saved region, and location-in-region reads the stored box") {
      val attacker = tester
      val victim = fake(21, "victim2")
      getPlatform().fakePlayers[attacker.uuid] = LocationValue(world.name, 500.0, 65.0, 500.0)
      getPlatform().fakePlayers[victim.uuid] = LocationValue(world.name, -20.0, 65.0, 20.0)
      val inside = Probe()
      plugin.dispatch("player_hits_player", hitFired(attacker, victim, world.name, false, inside))
      // half a block further out: the hit goes through
      getPlatform().fakePlayers[victim.uuid] = LocationValue(world.name, -20.5, 65.0, 20.0)
      val outside = Probe()
      plugin.dispatch("player_hits_player", hitFired(attacker, victim, world.name, false, outside))
      getPlatform().fakePlayers.clear()
      getPlatform().captured[tester.uuid]?.clear()
      all(
        expect(inside.cancels, 1),
        expect(outside.cancels, 0),
      )
    }

    // ── A corrupt regions.json: set aside, warned, not overwritten ──────────

    t.check("restart: a regions.json that cannot be read is kept as regions.json.broken, the server starts with no regions, and nothing is overwritten") {
      val file = File(plugin.dataFolder, "regions.json")
      val good = file.readText()
      file.writeText("{ this is not json")
      val reads = PaperRegions(plugin, RegionBook())
      val warnings = mutableListOf<String>()
      reads.warn = { warnings.add(it) }
      reads.loadFile()

      val broken = File(plugin.dataFolder, "regions.json.broken")
      val kept = if (broken.isFile) broken.readText() else null
      val gone = !file.exists()
      // put the good file back
      broken.delete()
      file.writeText(good)
      t.detail(warnings.joinToString())
      all(
        expect(reads.book.size, 0),
        expect(kept, "{ this is not json"), // the bytes on disk were not touched
        expect(gone, true),
        if (warnings.singleOrNull()?.contains("regions.json could not be read") == true) null else "warned $warnings",
      )
    }

    done()
  }

  // ── Version-containment guards ────────────────────────────────────────────────
  //
  // A member that cannot be reached is recorded together with the error it threw.

  private fun apiNeed(missing: MutableList<String>, what: String, f: () -> Any?) {
    try {
      f()
    } catch (e: Throwable) {
      missing.add("$what ($e)")
    }
  }

  private fun apiInGroup(m: Material, g: String): Boolean = PaperWorld.inGroup(m, g)

  private fun autoPickupOre(test: Round2SelfTest, spot: Location, type: Material): Block =
    test.world.getBlockAt(spot).also { it.type = type }

  private fun autoPickupItems(inv: Inventory): List<ItemStack> =
    inv.contents.filterNotNull()

  private fun autoPickupFloor(test: Round2SelfTest, feet: Location): List<Item> =
    test.world.getNearbyEntities(feet, 3.0, 3.0, 3.0).filterIsInstance<Item>()

  private fun autoPickupClear(inv: Inventory, test: Round2SelfTest, feet: Location) {
    inv.clear()
    autoPickupFloor(test, feet).forEach { it.remove() }
    test.getPlatform().capturedExperience.clear()
    test.bars.clear()
  }

  private fun autoPickupTool(vararg ench: Pair<Enchantment, Int>): ItemStack =
    ItemStack(Material.DIAMOND_PICKAXE).also { tool ->
      for ((e, lvl) in ench) tool.addUnsafeEnchantment(e, lvl)
    }

  private fun autoPickupMine(
    test: Round2SelfTest,
    spot: Location,
    type: Material,
    tool: ItemStack = autoPickupTool(),
    creative: Boolean = false,
    exp: Int = 0,
  ): Triple<BlockBreakEvent, Pickup.Delivery, List<Run>> {
    val ev = test.breakEvent(autoPickupOre(test, spot, type))
    ev.expToDrop = exp
    val data = blockBreakFired(ev, test.tester, tool, creative)
    val runs = test.plugin.dispatch("block_break", data)
    return Triple(ev, (data.event as BlockBreakHandle).delivery, runs)
  }

  // ── Entity clicks ─────────────────────────────────────────────────────────────

  private fun placeAndClickClick(test: Round2SelfTest, e: Entity): Pair<Int, List<String>> {
    test.said.clear()
    val probe = Probe()
    test.plugin.dispatch("entity_click", entityClickFired(test.tester, e, probe))
    return probe.cancels to test.said()
  }

  private fun placeAndClickCow(
    test: Round2SelfTest,
    cows: MutableList<Entity>,
    name: String?,
    vararg tags: String,
  ): Cow =
    test.world
      .spawn(test.base.clone().add(12.5, 0.0, 12.5), Cow::class.java) { c ->
        c.setAI(false) // no AI: it stays where it was spawned
        if (name != null) c.customName(Component.text(name))
        for (tag in tags) c.addScoreboardTag(tag)
      }
      .also { cows.add(it) }

  private fun worldLit(l: Location): String = """{"literal":{"x":${l.x},"y":${l.y},"z":${l.z}}}"""

  private fun worldSetBlock(spot: Location, id: String, type: String, mode: String, next: String): String =
    """{"id":"$id","type":"set_block","inputs":{"location":${worldLit(spot)},"block_type":{"literal":"$type"},"if_occupied":{"literal":"$mode"}},"next":"$next"}"""

  private fun worldSay(spot: Location, id: String, next: String?): String {
    val then = if (next != null) ""","next":"$next"""" else ""
    return """{"id":"$id","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"block":"${id}_v"}}$then},
            {"id":"${id}_v","type":"block_type_at","inputs":{"location":${worldLit(spot)}}}"""
  }

}
