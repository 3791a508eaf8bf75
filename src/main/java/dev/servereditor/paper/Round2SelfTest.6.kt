package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.PlayerValue
import java.io.File
import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.entity.Entity
import org.bukkit.entity.Pig

class Round2SelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
    private val tester: PlayerValue,
    private val scriptsDir: File,
    private val said: MutableList<String>,
) {
    // Counts how often a script cancels the event it was handed.
    private class Probe : EventHandle() {
        var cancels = 0
        override fun onCancel() { cancels++ }
    }

    private fun placeAndClick() {
        val spot = base.clone().add(8.0, 0.0, 8.0)

        t.check("place: a script cancels TNT being placed and tells the player; other blocks are left alone") {
            write("r2-place", """{"format":1,"id":"r2-place","version":1,
                "triggers":[{"id":"t","type":"block_place","inputs":{"block_type":{"literal":"TNT"}},"entry":"c"}],
                "blocks":[{"id":"c","type":"cancel_event","next":"m"},
                  {"id":"m","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"No {block_type} here!"}}}]}""")
            reload()

            val block = world.getBlockAt(spot)
            block.type = Material.TNT
            said.clear()
            val tnt = Probe()
            plugin.dispatch("block_place", blockPlaceFired(tester, block, tnt))
            val told = said()

            // The script only watches TNT; a gold block is left alone.
            block.type = Material.GOLD_BLOCK
            val gold = Probe()
            plugin.dispatch("block_place", blockPlaceFired(tester, block, gold))
            block.type = Material.AIR

            File(scriptsDir, "r2-place.json").delete()
            reload()
            all(
                expect(tnt.cancels, 1),
                expect(told, listOf("No TNT here!")),
                expect(gold.cancels, 0),
                expect(said(), emptyList<String>()),
            )
        }

        val cows = mutableListOf<Entity>()
        t.check("click: a script reacting to a named cow with a tag cancels the click; a pig, an unnamed cow or a cow without the tag does not") {
            write("r2-click", """{"format":1,"id":"r2-click","version":1,
                "triggers":[{"id":"t","type":"entity_click","inputs":{"entity_type":{"literal":"COW"},"name":{"literal":"Bessie"},"tag":{"literal":"shop"}},"entry":"c"}],
                "blocks":[{"id":"c","type":"cancel_event","next":"m"},
                  {"id":"m","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"{entity_type} clicked"}}}]}""")
            reload()

            val bessie = click(cow(cows, "Bessie", "shop"))
            val noTag = click(cow(cows, "Bessie"))
            val unnamed = click(cow(cows, null, "shop"))
            val pig = click(world.spawn(base.clone().add(12.5, 0.0, 12.5), Pig::class.java) {
                it.setAI(false)
                it.customName(Component.text("Bessie"))
                it.addScoreboardTag("shop")
            }.also { cows += it })
            t.detail("bessie $bessie, noTag $noTag, unnamed $unnamed, pig $pig")

            File(scriptsDir, "r2-click.json").delete()
            reload()
            all(
                expect(bessie, 1 to listOf("COW clicked")),
                expect(noTag.first, 0),
                expect(unnamed.first, 0),
                expect(pig.first, 0),
            )
        }

        cows.forEach { it.remove() }
        world_()
    }
}
