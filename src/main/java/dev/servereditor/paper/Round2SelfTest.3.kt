package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.Region
import dev.servereditor.engine.Selection
import java.util.UUID
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

class Round2SelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
    private val plain: PlainTextComponentSerializer,
) {
    private fun regionCommands() {
        val cmd = plugin.getCommand("servereditor")!!

        t.check("region commands: save needs both corners, a good name, and says so") {
            val (sender, lines) = capture()
            plugin.regions.save(sender, Selection().also { it.set(1, Selection.Corner(world.name, 0, 0, 0)) }, "half")
            plugin.regions.save(sender, null, "none")
            plugin.regions.save(
                sender,
                Selection().also {
                    it.set(1, Selection.Corner(world.name, 0, 0, 0))
                    it.set(2, Selection.Corner(world.name, 1, 1, 1))
                },
                "Bad Name!",
            )
            t.detail(lines.joinToString(" | "))
            all(
                expect(
                    lines.filter { it.startsWith("Cube Code ›") },
                    listOf(
                        "Cube Code › ✘ Select both corners first · only corner 1 is set",
                        "Cube Code › ✘ Select both corners first · you have not set any",
                        "Cube Code › ✘ Region names may only use a-z 0-9 _ - · up to 32 characters, not “Bad Name!”",
                    ),
                ),
                expect(plugin.regionBook.exists("half") || plugin.regionBook.exists("none"), false),
            )
        }

        t.check("region commands: /servereditor region list shows each region with its size and the scripts that use it") {
            val (sender, lines) = capture()
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "list"))
            t.detail(lines.joinToString(" | "))
            all(
                expect(
                    lines.first(),
                    "Cube Code › ${plugin.regionBook.size} regions · click one to delete it",
                ),
                if ("● spawn · 41 × 384 × 41 in ${world.name} · used by 1 script" in lines) null else "no spawn line in $lines",
                if ("● r2-keep · 11 × 11 × 11 in ${world.name} · unused" in lines) null else "no r2-keep line in $lines",
                if (lines.all { it.length <= 80 }) null else "a line is too long: ${lines.maxBy { it.length }}",
            )
        }

        t.check("region commands: delete removes it, warns about scripts that use it, and says so for a missing one") {
            val (sender, lines) = capture()
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "delete", "r2-temp"))
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "delete", "r2-temp"))
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "delete", "R2-KEEP2"))
            t.detail(lines.joinToString(" | "))
            all(
                expect(lines[0], "Cube Code › ✔ Region r2-temp deleted · 11 × 11 × 11 in ${world.name}"),
                expect(lines[1], "Cube Code › ✘ No region called “r2-temp”"),
                if (lines[2].startsWith("  Regions: ")) null else lines[2],
                expect(plugin.regionBook.exists("r2-temp"), false),
            )
        }

        t.check("region commands: usage, the wand's tab completion, and names to complete") {
            val (sender, lines) = capture()
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region"))
            val subs = plugin.onTabComplete(sender, cmd, "servereditor", arrayOf("region", ""))
            val names = plugin.onTabComplete(sender, cmd, "servereditor", arrayOf("region", "delete", "s"))
            val top = plugin.onTabComplete(sender, cmd, "servereditor", arrayOf("w"))
            all(
                expect(
                    lines.first(),
                    "Cube Code › ✘ Usage: /servereditor region <save|list|delete> [name]",
                ),
                expect(subs, listOf("save", "list", "delete")),
                expect(names, listOf("spawn")),
                expect(top, listOf("wand")),
                expect(
                    plugin.onTabComplete(sender, cmd, "servereditor", arrayOf("re")).sorted(),
                    listOf("region", "reload", "resetvar"),
                ),
            )
        }

        t.check("region commands: they are in /servereditor help") {
            val help = Messages.help().map { plain.serialize(it) }
            if (help.any { it.contains("/servereditor wand") } &&
                help.any { it.contains("/servereditor region <save|list|delete> [name]") }
            ) {
                null
            } else {
                help.toString()
            }
        }
        wand()
    }

    private fun wand() {
        t.check("wand: it is a marked blaze rod, and a plain blaze rod is not a wand") {
            val wand = plugin.regions.wandItem()
            all(
                expect(plugin.regions.isWand(wand), true),
                expect(plugin.regions.isWand(ItemStack(Material.BLAZE_ROD)), false),
                expect(plugin.regions.isWand(ItemStack(Material.STICK)), false),
                expect(plugin.regions.isWand(null), false),
                expect(plain.serialize(wand.itemMeta!!.displayName()!!), "Cube Code wand"),
            )
        }

        t.check("wand: two clicks make a selection that saves as a region, in any order, with messages") {
            val who = UUID.fromString("5e1f7e57-0000-4000-8000-000000000555")
            val corner2 = plugin.regions.setCorner(who, 2, world.name, 10, 70, 10).map(plain::serialize)
            val corner1 = plugin.regions.setCorner(who, 1, world.name, -10, 64, -10).map(plain::serialize)
            val (sender, lines) = capture()
            plugin.regions.save(sender, plugin.regions.selections[who], "r2-wand")
            val saved = plugin.regionBook["r2-wand"]
            plugin.regionBook.delete("r2-wand")
            plugin.regions.selections.remove(who)
            t.detail("${corner2.last()} | ${corner1.last()} | ${lines.first()}")
            all(
                expect(corner2.first(), "Cube Code › ✔ Corner 2 · 10, 70, 10 in ${world.name}"),
                expect(corner2.last(), "  Now set corner 1 with the other mouse button."),
                expect(corner1.last(), "  Box: 21 × 7 × 21 · 3087 blocks · /servereditor region save <name>"),
                expect(saved, Region.of("r2-wand", world.name, -10, 64, -10, 10, 70, 10)),
            )
        }

        t.check("wand: a corner in another world clears the other corner and says so") {
            val who = UUID.fromString("5e1f7e57-0000-4000-8000-000000000556")
            plugin.regions.setCorner(who, 1, world.name, 0, 0, 0)
            val lines = plugin.regions.setCorner(who, 2, "elsewhere", 1, 1, 1).map(plain::serialize)
            val sel = plugin.regions.selections.remove(who)!!
            all(
                if (lines.any { it.contains("The other corner was in another world and was cleared") }) null else lines.toString(),
                expect(sel.first, null),
                expect(sel.complete, false),
            )
        }

        scriptLoad()
    }
}
