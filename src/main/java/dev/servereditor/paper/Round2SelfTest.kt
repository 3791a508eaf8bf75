/*
 * Runs the plugin's second-round checks against the live server, in two phases picked by t.phase.
 * Phase 1 is a chain of private sections, and each one ends by calling the next. The chain covers
 * API presence, regions and scripts, region commands, the wand, script loading, listeners, pvp
 * events, auto-pickup, place and click, world access, looking, steps and the timer. Phase 2 checks
 * what survived a restart. Every check gives t.check a lambda that returns null on success or a
 * problem text, built with expect and all. Sections share the tester's captured chat and
 * action-bar lists and the platform's fake players, inventories, feet and eyes, and they write
 * script files before a reload. Where work finishes later (regions.json, the round timer), the
 * chain goes on from a t.whenReady callback and ends by calling done.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.BodyPart
import dev.servereditor.engine.BooleanValue
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.IfOccupied
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.Pickup
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Region
import dev.servereditor.engine.RegionBook
import dev.servereditor.engine.Run
import dev.servereditor.engine.Selection
import dev.servereditor.engine.TextValue
import dev.servereditor.engine.WorldException
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.TypeRef
import java.io.File
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.reflect.Proxy
import java.lang.runtime.SwitchBootstraps
import java.util.UUID
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.function.Predicate
import kotlin.math.abs
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.FluidCollisionMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Tag
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Cow
import org.bukkit.entity.Entity
import org.bukkit.entity.Item
import org.bukkit.entity.Pig
import org.bukkit.entity.Player
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.util.Vector

/**
 * Round 2 self tests that run against the live server.
 */
class Round2SelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
) {
    /**
     * The callback that run stores; the end of the timer section or of phase2 calls it. The
     * default does nothing, so reaching the end after start (which never sets it) finishes
     * quietly.
     */
    private var done: () -> Unit = {}
    /**
     * The one player value used throughout as attacker, breaker, placer, clicker and stepper; its
     * UUID keys every captured list and fake map below.
     */
    private val tester = SelfTest.TESTER
    /**
     * Read again on every access, so it always names the first loaded world; first() throws if the
     * server has no worlds.
     */
    private val world get() = Bukkit.getWorlds().first()
    private val platform get() = plugin.platform
    /**
     * write puts <id>.json files here, and each section deletes its files and reloads again once
     * its checks are done.
     */
    private val scriptsDir = File(plugin.dataFolder, "scripts")
    private val plain = PlainTextComponentSerializer.plainText()
    /**
     * The same list object the platform appends the tester's chat lines to; getOrPut registers it
     * at construction, so messages sent before a check still land here until said() or clear()
     * empties it.
     */
    private val said = platform.captured.getOrPut(tester.uuid) { mutableListOf() }
    /**
     * Same sharing for action-bar texts, drained by bars() and cleared directly before some
     * checks.
     */
    private val bars = platform.capturedActionBars.getOrPut(tester.uuid) { mutableListOf() }
    /**
     * A fresh clone on each read, so callers can add() offsets without moving one another's
     * origin; with spawn at (0, 64, 0) it gives (60, 64, 60).
     */
    private val base: Location get() = world.spawnLocation.clone().add(60.0, 0.0, 60.0)

    // One script with a trigger of every kind, each leading to its own log_console block.
    private val allTriggersScript = """{"format":1,"id":"r2-triggers","version":1,
        "triggers":[
          {"id":"a","type":"block_break","entry":"l1"},{"id":"b","type":"block_place","entry":"l2"},{"id":"c","type":"entity_click","entry":"l3"},
          {"id":"d","type":"player_hits_player","entry":"l4"},{"id":"e","type":"player_steps_on","entry":"l5"},
          {"id":"f","type":"player_enters_region","inputs":{"region":{"literal":"arena"}},"entry":"l6"},
          {"id":"g","type":"player_leaves_region","inputs":{"region":{"literal":"arena"}},"entry":"l7"}],
        "blocks":[${(1..7).joinToString(",") { "{\"id\":\"l$it\",\"type\":\"log_console\",\"inputs\":{\"message\":{\"literal\":\"r2\"}}}" }}]}"""

    /**
     * Compares with ==, so data-class values such as Region, LocationValue and pairs compare by
     * content; e.g. expect(2, 1) gives "expected 1, got 2".
     */
    private fun expect(actual: Any?, expected: Any?) =
        if (actual == expected) null else "expected $expected, got $actual"

    /**
     * Drops the nulls and joins the rest with "; ", returning null when nothing is left; all(null,
     * "a", null, "b") gives "a; b".
     */
    private fun all(vararg problems: String?): String? =
        problems.filterNotNull().joinToString("; ").ifEmpty { null }

    /**
     * Reloads as the console and keeps only the first half of the returned pair, the per-script
     * load results.
     */
    private fun reload(): List<LoadResult> = plugin.reloadScripts(Bukkit.getConsoleSender()).first
    /**
     * Overwrites any file of that id, so a later write replaces the script before the next reload.
     */
    private fun write(id: String, text: String) = File(scriptsDir, "$id.json").writeText(text)

    /**
     * Takes a snapshot and then empties the shared list, so each call returns only the lines sent
     * since the previous drain.
     */
    private fun said(): List<String> = said.toList().also { said.clear() }
    /**
     * Same drain-on-read for action bars.
     */
    private fun bars(): List<String> = bars.toList().also { bars.clear() }
    /**
     * Copies world name, position and facing; the float yaw and pitch are widened to Double, and a
     * location without a world throws on !!.
     */
    private fun at(l: Location) = LocationValue(l.world!!.name, l.x, l.y, l.z, l.yaw.toDouble(), l.pitch.toDouble())

    /**
     * Builds a made-up player whose UUID ends in 4 followed by n as two digits; fake(7) ends in
     * 000000000407. Values 0 to 99 keep the fixed length, and equal n gives equal UUIDs, so equal
     * n means the same player.
     */
    private fun fake(n: Int, name: String = "fake$n"): PlayerValue {
        // %02d pads one-digit numbers, so fake(1) and fake(11) produce distinct, same-length
        // endings 401 and 411.
        val uuid = UUID.fromString("5e1f7e57-0000-4000-8000-0000000004%02d".format(n))
        return PlayerValue(uuid, name)
    }

    /**
     * Compares the plugin by identity, keeping only this plugin's registrations on the given
     * event.
     */
    private fun ours(list: HandlerList) = list.registeredListeners.filter { it.plugin === plugin }

    // Keeps only our listeners that are PaperListenerHost instances.
    private fun triggerListeners(list: HandlerList) =
        ours(list).filter { it.listener.javaClass.name.contains("PaperListenerHost") }

    /** Built reflectively through the Block/Player constructor, with a null player. */
    private fun breakEvent(block: Block): BlockBreakEvent =
        BlockBreakEvent::class.java
            .getConstructor(Block::class.java, Player::class.java)
            .newInstance(block, null as Player?)

    /**
     * Returns a fake CommandSender plus the list it records into; each sendMessage call becomes
     * one plain-text line, which lets checks compare exact messages.
     */
    private fun capture(): Pair<CommandSender, MutableList<String>> {
        val lines = mutableListOf<String>()
        // A dynamic proxy implementing CommandSender; every interface call goes to the lambda
        // below, which answers from the method name and return type alone.
        val sender = Proxy.newProxyInstance(
            CommandSender::class.java.classLoader, arrayOf(CommandSender::class.java),
        ) { _, m, args ->
            if (m.name == "sendMessage" && !args.isNullOrEmpty()) {
                // A vararg sendMessage arrives as one array argument, so arrays are flattened
                // first; Components are serialized to plain text, other values are dropped, and
                // the pieces are joined into a single line.
                val parts = args.flatMap { a -> if (a is Array<*>) a.toList() else listOf(a) }
                lines += parts.mapNotNull { a ->
                    when (a) {
                        is Component -> plain.serialize(a)
                        is String -> a
                        else -> null
                    }
                }.joinToString("")
                // sendMessage returns void, so null is the only value the proxy may give.
                null
            } else when {
                // Permission and operator checks all pass, so commands reach their real handling
                // instead of a refusal.
                m.name in setOf("hasPermission", "isOp", "isPermissionSet") -> true
                m.name == "getName" -> "test sender"
                // A proxy method with a primitive return type cannot return null without a
                // NullPointerException on unboxing, so every other boolean method answers false.
                m.returnType == Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as CommandSender
        // The caller reads the list after using the sender; it grows with every message sent to
        // that sender.
        return sender to lines
    }

    // ---------------------------------------------------------------- entry

    fun run(whenDone: () -> Unit) {
        // The callback must be stored before any section runs, because the last section of either
        // phase calls done.
        done = whenDone
        // 1 runs phase 1; any other value, not only 2, runs phase 2.
        when (t.phase) { 1 -> phase1() else -> phase2() }
    }

    /**
     * api finishes all its checks at once; regionsAndScripts then starts the chain, which
     * continues through callbacks.
     */
    private fun phase1() {
        api()
        regionsAndScripts()
    }

    /** Waits for the four smoke scripts to load, then runs the tests. */
    fun start() {
        // Gives t.whenReady 200 and a condition: all four smoke scripts have a load result, and
        // smoke-round-timer is currently loaded. The callback receives the tick count and starts
        // phase 1 directly, without going through run.
        t.whenReady(200, { plugin.lastLoads().keys.containsAll(listOf(
                "smoke-pvp-spawn", "smoke-auto-pickup", "smoke-parkour", "smoke-round-timer")
            ) && plugin.scripts.current("smoke-round-timer") != null }) { ticks ->
            t.detail("four smoke scripts loaded after $ticks ticks")
            phase1()
        }
    }

    /**
     * Checks by reflection that the server API the round relies on exists; a missing piece is
     * recorded with its exception class instead of ending the check.
     */
    private fun api() {
        // The check fails with the list of everything missing, joined by "; ".
        t.check("round 2 api: what rays, drops, particles, tags and teleports call exists on this server") {
            val missing = mutableListOf<String>()
            // runCatching catches any Throwable, so a NoSuchMethodException, a
            // NoClassDefFoundError or a failed check() each become one entry such as
            // "Player.giveExp (NoSuchMethodException)".
            fun need(what: String, f: () -> Any?) = runCatching { f() }
                .onFailure { missing += "$what (${it::class.java.simpleName})" }
            // In Kotlin, Double::class.java and Boolean::class.java are the primitive double and
            // boolean, so this matches rayTraceBlocks(Location, Vector, double,
            // FluidCollisionMode, boolean).
            need("World.rayTraceBlocks") {
                World::class.java.getMethod("rayTraceBlocks",
                    Location::class.java, Vector::class.java, Double::class.java,
                    FluidCollisionMode::class.java, Boolean::class.java)
            }
            // Two primitive doubles (max distance, ray size) and a Predicate filter make up the
            // five-argument overload.
            need("World.rayTraceEntities") {
                World::class.java.getMethod("rayTraceEntities",
                    Location::class.java, Vector::class.java, Double::class.java,
                    Double::class.java, Predicate::class.java)
            }
            // Drops computed for a given tool and breaker, which lets Fortune and Silk Touch
            // count.
            need("Block.getDrops(ItemStack, Entity)") {
                Block::class.java.getMethod("getDrops", ItemStack::class.java, Entity::class.java)
            }
            // Both setters must exist: the first throws on its own and the second is never tried.
            need("BlockBreakEvent.setDropItems and setExpToDrop") {
                // java.lang.Boolean.TYPE and Integer.TYPE are the primitive classes the setters
                // declare.
                BlockBreakEvent::class.java.getMethod("setDropItems", java.lang.Boolean.TYPE)
                BlockBreakEvent::class.java.getMethod("setExpToDrop", Integer.TYPE)
            }
            // check throws IllegalStateException when DUST takes some other data class, and need
            // records that like a missing method.
            need("Particle.DUST with DustOptions") {
                check(Particle.DUST.getDataType() == Particle.DustOptions::class.java)
            }
            // Int::class.java is primitive int, and Any::class.java is Object, the erasure of the
            // generic data parameter at the end.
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
            // GROUPS must hold exactly these four names, none empty; any extra or missing name
            // fails.
            need("block tags used by the groups") {
                check(PaperWorld.GROUPS.keys == setOf("ores", "logs", "leaves", "crops") &&
                    PaperWorld.GROUPS.values.all { it.isNotEmpty() })
                // The pressure plate tag must list at least one block.
                check(Tag.PRESSURE_PLATES.getValues().isNotEmpty())
            }
            // Calling each static getHandlerList loads the event class, so an event this server
            // lacks fails here.
            need("PlayerMoveEvent, PlayerInteractEvent, EntityDamageByEntityEvent handler lists") {
                PlayerMoveEvent.getHandlerList()
                PlayerInteractEntityEvent.getHandlerList()
                EntityDamageByEntityEvent.getHandlerList()
            }
            // Null when every need passed.
            missing.joinToString("; ").ifEmpty { null }
        }
        // The block groups check: each material must fall inside or outside a group as people
        // would expect.
        t.check("block groups: ores, logs, leaves and crops are the blocks people mean") {
            // True when one of the group's tags holds the material.
            fun inGroup(m: Material, g: String) = apiInGroup(m, g)
            // Covers deepslate, nether, ancient debris and copper variants, not just the plain
            // overworld ores.
            val ores = listOf(Material.COAL_ORE, Material.DEEPSLATE_IRON_ORE, Material.DIAMOND_ORE,
                Material.NETHER_QUARTZ_ORE, Material.ANCIENT_DEBRIS, Material.REDSTONE_ORE, Material.COPPER_ORE)
            // Each entry gives null on success or names what failed: ores missing, non-ores
            // wrongly matched, and per-group mismatches. An unknown group name must never match.
            all(
                ores.filterNot { inGroup(it, "ores") }.let { if (it.isNotEmpty()) "not ores: $it" else null },
                listOf(Material.STONE, Material.DIRT, Material.OAK_LOG, Material.IRON_BLOCK)
                    .filter { inGroup(it, "ores") }.let { if (it.isNotEmpty()) "ores wrongly: $it" else null },
                "logs".takeUnless { inGroup(Material.OAK_LOG, "logs") &&
                    inGroup(Material.STRIPPED_BIRCH_LOG, "logs") &&
                    !inGroup(Material.OAK_PLANKS, "logs") },
                "leaves".takeUnless { inGroup(Material.OAK_LEAVES, "leaves") && !inGroup(Material.OAK_LOG, "leaves") },
                "crops".takeUnless {
                    // Pumpkin and sugar cane must count as crops even though they are not
                    // planted-seed crops, while grass block must not.
                    listOf(Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.PUMPKIN, Material.SUGAR_CANE)
                        .all { inGroup(it, "crops") } && !inGroup(Material.GRASS_BLOCK, "crops")
                },
                "unknown group matched".takeIf { inGroup(Material.DIAMOND_ORE, "no_such_group") },
            )
        }
    }

    /**
     * Checks the loaded regions and smoke scripts, then saves two regions and waits for
     * regions.json before continuing to the region commands.
     */
    private fun regionsAndScripts() {
        t.check("regions: spawn, void and arena exist, and the four round 2 smoke scripts loaded with no issue") {
            // A script counts as a problem unless it is currently at version 1 and its last load
            // result exists with no issues; the message shows the issues or "not loaded".
            val problems = listOf("smoke-pvp-spawn", "smoke-auto-pickup", "smoke-parkour", "smoke-round-timer")
                .map { id -> plugin.lastLoads()[id].let { r ->
                    if (plugin.scripts.current(id)?.version != 1 || r == null || r.issues.isNotEmpty())
                        "$id: ${r?.issues ?: "not loaded"}" else null
                }}
            // The spread operator passes each per-script problem to all next to the region-name
            // check.
            all(
                *problems.toTypedArray(),
                expect(plugin.regionBook.all().map { it.name }.containsAll(listOf("spawn", "void", "arena")), true),
            )
        }
        // Saves two regions and checks the stored box and the confirmation message.
        t.check("regions: saving writes regions.json, and a fresh book reads back what was saved") {
            // The captured sender collects every message the saves send, in order.
            val (sender, lines) = capture()
            // The corners are given as (5, 70, -5) and (-5, 60, 5), so the saved region must still
            // come out with its minimum corner first.
            val sel = Selection().apply {
                set(1, Selection.Corner(world.name, 5, 70, -5))
                set(2, Selection.Corner(world.name, -5, 60, 5))
            }
            // The mixed-case name is read back as r2-keep below, so saving must lowercase it.
            plugin.regions.save(sender, sel, "R2-Keep")
            // r2-temp is saved only so the delete check and the regions.json wait have a second
            // region to work with.
            plugin.regions.save(sender, sel, "r2-temp")
            val region = plugin.regionBook.get("r2-keep")
            t.detail(lines.joinToString(" | "))
            // Inclusive block bounds make every side 11: from 5 to -5 is 5 - (-5) + 1, and from 70
            // to 60 is 70 - 60 + 1.
            all(
                expect(region, Region.of("r2-keep", world.name, -5, 60, -5, 5, 70, 5)),
                expect(lines.first(), "Cube Code › ✔ Region r2-keep saved · 11 × 11 × 11 in ${world.name}"),
            )
        }
        // regions.json is written off the main thread; wait for it before reading it back.
        t.whenReady(200, { File(plugin.dataFolder, "regions.json").let {
                // Finding r2-temp, the later of the two saves, shows the file was written after
                // both. Region commands run only inside this callback.
                it.isFile && it.readText().contains("r2-temp") } }) { ticks ->
            t.check("regions: regions.json holds every region, written off the main thread") {
                // A new RegionBook loaded from the file must equal the live book, region for
                // region and in the same order.
                val fresh = RegionBook().also {
                    it.load(File(plugin.dataFolder, "regions.json").readText())
                }
                t.detail("written after $ticks ticks: ${fresh.all().map { r -> r.name }}")
                // Lists compare by order as well as content.
                expect(fresh.all(), plugin.regionBook.all())
            }
            // The rest of phase 1 chains from here, so nothing later runs before regions.json
            // exists.
            regionCommands()
        }
    }

    private fun regionCommands() {
        // !! throws if the plugin has no servereditor command registered.
        val cmd = plugin.getCommand("servereditor")!!

        // Three bad saves, each of which must be refused with its own message.
        t.check("region commands: save needs both corners, a good name, and says so") {
            val (sender, lines) = capture()
            // A selection with only corner 1 set.
            plugin.regions.save(sender, Selection().also { it.set(1, Selection.Corner(world.name, 0, 0, 0)) }, "half")
            // No selection at all.
            plugin.regions.save(sender, null, "none")
            // Complete corners but a name with a space, capitals and "!", which the message says
            // is outside a-z 0-9 _ -.
            plugin.regions.save(
                sender,
                Selection().also {
                    it.set(1, Selection.Corner(world.name, 0, 0, 0))
                    it.set(2, Selection.Corner(world.name, 1, 1, 1))
                },
                "Bad Name!",
            )
            t.detail(lines.joinToString(" | "))
            // Only prefixed lines are compared, so extra detail lines do not matter; order follows
            // the three calls, and neither name may become a region.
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

        // Runs the list subcommand through onCommand, the same way a typed command would.
        t.check("region commands: /servereditor region list shows each region with its size and the scripts that use it") {
            val (sender, lines) = capture()
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "list"))
            t.detail(lines.joinToString(" | "))
            // The header counts regionBook.size. spawn must show 41 × 384 × 41 and one user,
            // r2-keep must show as unused, and no line may pass 80 characters.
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

        // The first delete succeeds, the second finds nothing, and the third uses a name that was
        // never saved.
        t.check("region commands: delete removes it, warns about scripts that use it, and says so for a missing one") {
            val (sender, lines) = capture()
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "delete", "r2-temp"))
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "delete", "r2-temp"))
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region", "delete", "R2-KEEP2"))
            t.detail(lines.joinToString(" | "))
            // lines[2] follows the missing-region message and must start with "  Regions: ",
            // followed by the names there are.
            all(
                expect(lines[0], "Cube Code › ✔ Region r2-temp deleted · 11 × 11 × 11 in ${world.name}"),
                expect(lines[1], "Cube Code › ✘ No region called “r2-temp”"),
                if (lines[2].startsWith("  Regions: ")) null else lines[2],
                expect(plugin.regionBook.exists("r2-temp"), false),
            )
        }

        // The args array is what the player has typed so far; the last element is the word being
        // completed.
        t.check("region commands: usage, the wand's tab completion, and names to complete") {
            val (sender, lines) = capture()
            plugin.onCommand(sender, cmd, "servereditor", arrayOf("region"))
            // An empty last word after region must offer every subcommand, in this order.
            val subs = plugin.onTabComplete(sender, cmd, "servereditor", arrayOf("region", ""))
            // After delete, the prefix s must complete to spawn alone among the region names.
            val names = plugin.onTabComplete(sender, cmd, "servereditor", arrayOf("region", "delete", "s"))
            // At the top level, w must complete only to wand.
            val top = plugin.onTabComplete(sender, cmd, "servereditor", arrayOf("w"))
            // The re case is sorted before comparing, so only the set of completions matters
            // there, not their order.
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

        // Messages.help() is serialized to plain text, and both the wand and the region usage
        // lines must appear somewhere in it.
        t.check("region commands: they are in /servereditor help") {
            // Each help Component becomes one plain string.
            val help = Messages.help().map { plain.serialize(it) }
            if (help.any { it.contains("/servereditor wand") } &&
                help.any { it.contains("/servereditor region <save|list|delete> [name]") }
            ) {
                null
            } else {
                help.toString()
            }
        }
        // Continues the chain once the region commands are checked.
        wand()
    }

    /**
     * Checks the wand item, then corner setting and saving from a wand selection.
     */
    private fun wand() {
        t.check("wand: it is a marked blaze rod, and a plain blaze rod is not a wand") {
            // The wand must be told apart from a plain blaze rod, so isWand has to look past the
            // material.
            val wand = plugin.regions.wandItem()
            all(
                expect(plugin.regions.isWand(wand), true),
                expect(plugin.regions.isWand(ItemStack(Material.BLAZE_ROD)), false),
                expect(plugin.regions.isWand(ItemStack(Material.STICK)), false),
                expect(plugin.regions.isWand(null), false),
                expect(plain.serialize(wand.itemMeta!!.displayName()!!), "Cube Code wand"),
            )
        }

        // Sets corner 2 first and then corner 1, to prove order does not matter.
        t.check("wand: two clicks make a selection that saves as a region, in any order, with messages") {
            // A fixed UUID with no real player, used only as a key into the selections map.
            val who = UUID.fromString("5e1f7e57-0000-4000-8000-000000000555")
            val corner2 = plugin.regions.setCorner(who, 2, world.name, 10, 70, 10).map(plain::serialize)
            // The box from (-10, 64, -10) to (10, 70, 10) is 21 × 7 × 21 inclusive, which is 3087
            // blocks, the figure the last line must report.
            val corner1 = plugin.regions.setCorner(who, 1, world.name, -10, 64, -10).map(plain::serialize)
            val (sender, lines) = capture()
            // Saves whatever selection the two setCorner calls left under this UUID.
            plugin.regions.save(sender, plugin.regions.selections[who], "r2-wand")
            val saved = plugin.regionBook["r2-wand"]
            // The region and the selection are removed right away, so later list and count checks
            // do not see them.
            plugin.regionBook.delete("r2-wand")
            // Leaves no selection behind under this UUID.
            plugin.regions.selections.remove(who)
            t.detail("${corner2.last()} | ${corner1.last()} | ${lines.first()}")
            all(
                expect(corner2.first(), "Cube Code › ✔ Corner 2 · 10, 70, 10 in ${world.name}"),
                expect(corner2.last(), "  Now set corner 1 with the other mouse button."),
                expect(corner1.last(), "  Box: 21 × 7 × 21 · 3087 blocks · /servereditor region save <name>"),
                expect(saved, Region.of("r2-wand", world.name, -10, 64, -10, 10, 70, 10)),
            )
        }

        // Setting corner 2 in a different world must clear corner 1 and say so.
        t.check("wand: a corner in another world clears the other corner and says so") {
            val who = UUID.fromString("5e1f7e57-0000-4000-8000-000000000556")
            plugin.regions.setCorner(who, 1, world.name, 0, 0, 0)
            val lines = plugin.regions.setCorner(who, 2, "elsewhere", 1, 1, 1).map(plain::serialize)
            // !! requires that setCorner kept a selection under this UUID; removing it also cleans
            // up.
            val sel = plugin.regions.selections.remove(who)!!
            all(
                if (lines.any { it.contains("The other corner was in another world and was cleared") }) null else lines.toString(),
                expect(sel.first, null),
                expect(sel.complete, false),
            )
        }

        // Continues the chain with the script load checks.
        scriptLoad()
    }

    // Counts the cancels that reach the handle.
    private class Probe : EventHandle() {
        /**
         * Counts onCancel calls on this handle; the checks read it next to the handle's own
         * canceled flag.
         */
        var cancels = 0
        /**
         * Overrides the handle's cancel hook, so every cancel that reaches this handle adds one.
         */
        override fun onCancel() { cancels++ }
    }

    /**
     * Writes three scripts that must each fail to load for a different reason, then checks the
     * issues and cleans up.
     */
    private fun scriptLoad() {
        // Its trigger names a region that does not exist yet.
        write("r2-needs-region", """{"format":1,"id":"r2-needs-region","version":1,
            "triggers":[{"id":"t","type":"player_enters_region","inputs":{"region":{"literal":"nowhere-yet"}},"entry":"b"}],
            "blocks":[{"id":"b","type":"log_console","inputs":{"message":{"literal":"hi"}}}]}""")
        // A cancel_event that comes after a one-second wait, when the event has already passed.
        write("r2-too-late", """{"format":1,"id":"r2-too-late","version":1,
            "triggers":[{"id":"t","type":"block_break","entry":"w"}],
            "blocks":[{"id":"w","type":"wait","inputs":{"seconds":{"literal":1}},"next":"c"},{"id":"c","type":"cancel_event"}]}""")
        // A cancel_event under player_join, a trigger whose event cannot be canceled.
        write("r2-wrong-trigger", """{"format":1,"id":"r2-wrong-trigger","version":1,
            "triggers":[{"id":"t","type":"player_join","entry":"c"}],
            "blocks":[{"id":"c","type":"cancel_event"}]}""")
        // One reload serves all three checks, keyed by script id.
        val loaded = reload().associateBy { it.id }

        // The script with the unknown region must be refused at load, with one issue that points
        // at the region.
        t.check("load: a region that does not exist refuses the script at load, naming the region and how to make it") {
            // return@check ends just this check with that text as its problem.
            val result = loaded["r2-needs-region"] ?: return@check "missing"
            // Exactly one issue is required; none or several fail with the whole list.
            val issue = result.issues.singleOrNull() ?: return@check result.issues.toString()
            t.detail(issue.message)
            // blockId holds the trigger id t here, because the unknown region is an input of the
            // trigger.
            all(
                expect(issue.code to (issue.blockId to issue.input), IssueCode.UNKNOWN_REGION to ("t" to "region")),
                expect(result.ok, false),
                if ("/servereditor wand" in issue.message && "/servereditor region save nowhere-yet" in issue.message) null
                else issue.message,
                expect(plugin.scripts.current("r2-needs-region"), null)
            )
        }

        // waitingForRegion is asked before the region exists, which is when the script is still
        // waiting.
        t.check("load: saving the region says which scripts were waiting, and a reload then loads them") {
            val waiting = plugin.waitingForRegion("nowhere-yet")
            // A separate captured sender, so only the save's messages land in out.
            val (tester2, out) = capture()
            plugin.regions.save(tester2, Selection().apply {
                set(1, Selection.Corner(world.name, 0, 0, 0))
                set(2, Selection.Corner(world.name, 1, 1, 1))
            }, "nowhere-yet")
            // After the save, a second reload must load the same script, now at version 1.
            val again = reload().single { it.id == "r2-needs-region" }
            t.detail(out.joinToString(" | "))
            all(
                expect(waiting, listOf("r2-needs-region")),
                if (out.any { "r2-needs-region was waiting for it. Run /servereditor reload" in it }) null
                else out.toString(),
                expect(again.ok to plugin.scripts.current("r2-needs-region")?.version, true to 1)
            )
        }

        // Each script must be refused with one issue on its cancel block c and a plain reason.
        t.check("load: cancel after a wait, and cancel under a trigger that cannot be canceled, are refused with a plain reason") {
            val late = loaded["r2-too-late"]?.issues?.singleOrNull()
            val wrong = loaded["r2-wrong-trigger"]?.issues?.singleOrNull()
            t.detail("${late?.message} | ${wrong?.message}")
            all(
                expect(late?.code to late?.blockId, IssueCode.TOO_LATE_FOR_EVENT to "c"),
                expect(wrong?.code to wrong?.blockId, IssueCode.NOT_FOR_THIS_TRIGGER to "c"),
                if (late != null && "Move it above the Wait" in late.message) null else "late: ${late?.message}",
                if (wrong != null && "\u201cWhen a player breaks a block\u201d" in wrong.message) null else "wrong: ${wrong?.message}"
            )
        }
        // Removes all three test scripts and the region made for them, so the reload below leaves
        // none of them loaded.
        java.io.File(scriptsDir, "r2-needs-region.json").delete()
        java.io.File(scriptsDir, "r2-too-late.json").delete()
        java.io.File(scriptsDir, "r2-wrong-trigger.json").delete()
        plugin.regionBook.delete("nowhere-yet")
        // The reload unloads the deleted scripts before the listener counts are taken.
        reload()
        // Continues the chain with the listener checks.
        listeners()
    }

    /**
     * Checks that trigger listeners are shared per event and go away with the scripts that need
     * them.
     */
    private fun listeners() {
        // Every event the trigger listeners own, by round 2 type.
        val listenedEvents = mapOf(
            "block_break" to BlockBreakEvent.getHandlerList(),
            "block_place" to BlockPlaceEvent.getHandlerList(),
            "entity_click" to PlayerInteractEntityEvent.getHandlerList(),
            "player_hits_player" to EntityDamageByEntityEvent.getHandlerList(),
            "player_steps_on" to PlayerMoveEvent.getHandlerList())
        // Counts taken before r2-triggers exists; the later check expects one listener each for
        // block_break, player_hits_player and player_steps_on and none for the other two.
        val before = listenedEvents.mapValues { triggerListeners(it.value).size }

        // Writes and loads a script that uses all seven round 2 trigger types.
        t.check("triggers: a script using all seven round 2 triggers loads") {
            write("r2-triggers", allTriggersScript)
            // single fails the check if the reload has no result, or more than one, for
            // r2-triggers.
            val loaded = reload().single { it.id == "r2-triggers" }
            if (loaded.ok && loaded.issues.isEmpty()) null else loaded.issues.toString()
        }

        // With the new script loaded, each event must have exactly one trigger listener,
        // registered at HIGH and ignoring canceled events.
        t.check("triggers: one listener per event, at HIGH, skipping events someone already canceled, however many scripts use it") {
            // Counts taken after r2-triggers loaded.
            val after = listenedEvents.mapValues { triggerListeners(it.value).size }
            t.detail("trigger listeners before $before, after $after")
            // The before map is checked here as well, so a wrong starting state shows up next to
            // the per-event results.
            all(
                expect(before, mapOf("block_break" to 1, "block_place" to 0, "entity_click" to 0,
                    "player_hits_player" to 1, "player_steps_on" to 1)),
                *listenedEvents.map { (type, list) ->
                    val ours = triggerListeners(list)
                    // The count is checked first, so single() below only runs when exactly one
                    // listener is there.
                    when {
                        // A count of zero or of two or more listeners fails this event.
                        ours.size != 1 -> "$type: ${ours.size} listeners"
                        // The listener must run at HIGH and must ignore events already canceled.
                        ours.single().priority != EventPriority.HIGH || !ours.single().isIgnoringCancelled ->
                            "$type: ${ours.single().priority}, ignoring canceled ${ours.single().isIgnoringCancelled}"
                        else -> null
                    }
                }.toTypedArray()
            )
        }

        // After deleting r2-triggers, the counts must return to the before map, so the block_place
        // and entity_click listeners disappear with the script.
        t.check("triggers: the region triggers have no Bukkit listener of their own (the region tracker drives them), and the listeners go with the script") {
            // Deleting the file and reloading unloads the script.
            java.io.File(scriptsDir, "r2-triggers.json").delete()
            reload()
            // The region triggers must not appear in TRIGGERS, but both must be in
            // REGION_TRIGGERS.
            all(
                expect(TRIGGERS.containsKey("player_enters_region") || TRIGGERS.containsKey("player_leaves_region"), false),
                expect(REGION_TRIGGERS, setOf("player_enters_region", "player_leaves_region")),
                expect(listenedEvents.mapValues { triggerListeners(it.value).size },
                    mapOf("block_break" to 1, "block_place" to 0, "entity_click" to 0,
                        "player_hits_player" to 1, "player_steps_on" to 1))
            )
        }
        // Continues the chain with the pvp event check.
        events()
    }

    /**
     * Checks spawn pvp protection with made-up players placed through platform.fakePlayers.
     */
    private fun events() {
        // Starts from no fake players, so only the tester and the victim have positions.
        platform.fakePlayers.clear()
        // The name victim1 must appear in the script's message.
        val victim = fake(1, "victim1")

        t.check("pvp: a hit inside the spawn region is canceled and the attacker is told; the same hit outside is left alone") {
            // The attacker stands far outside spawn, so only the victim's position decides.
            platform.fakePlayers[tester.uuid] = LocationValue(world.name, 500.0, 65.0, 500.0)
            platform.fakePlayers[victim.uuid] = LocationValue(world.name, 1.0, 65.0, 1.0)      // inside spawn
            // Drops any chat left over so messagesIn holds only this hit's messages.
            said.clear()
            val inside = Probe()
            // One run must come back: the pvp script, which both cancels and messages.
            val firedIn = plugin.dispatch("player_hits_player", hitFired(tester, victim, world.name, false, inside))
            val messagesIn = said()
            // The same hit with the victim moved well away from spawn.
            platform.fakePlayers[victim.uuid] = LocationValue(world.name, 300.0, 65.0, 300.0)   // outside
            val outside = Probe()
            plugin.dispatch("player_hits_player", hitFired(tester, victim, world.name, false, outside))
            t.detail(messagesIn.toString())
            // A protected hit must be canceled exactly once, and the handle must report canceled.
            all(
                expect(firedIn.size, 1),
                expect(inside.cancels to inside.canceled, 1 to true),
                expect(messagesIn, listOf("✘ No fighting at spawn, victim1 is safe here.")),
                expect(outside.cancels, 0),
                expect(said(), emptyList<String>())     // the hit outside tells no one
            )
        }

        // Reset the simulated players for later sections.
        platform.fakePlayers.clear()
        // Continues the chain with the auto-pickup checks.
        autoPickup()
    }

    // ---------------------------------------------------------------------------
    // Auto-pickup
    // ---------------------------------------------------------------------------

    private fun autoPickup() {
        // Drops that cannot be stored fall near these feet, 3 blocks above base at a block centre;
        // autoPickupFloor searches around this point.
        val feet = base.clone().add(0.5, 3.0, 0.5)
        // An inventory with no holder and 36 slots, standing in for the tester's main inventory.
        val inv = Bukkit.createInventory(null, 36)
        // Registering it and the feet under the tester's UUID sends deliveries into this inventory
        // and drops to these feet.
        platform.testInventories[tester.uuid] = inv
        platform.testFeet[tester.uuid] = feet
        // Every mining check breaks the block at this one spot.
        val spot = base.clone().add(4.0, 0.0, 4.0)

        // Mines diamond ore with the default pickaxe and expects the diamond in the inventory.
        t.check("auto-pickup: breaking a diamond ore puts the diamond in the inventory, not on the ground, and hands over the experience") {
            // Empties the inventory, the floor, the XP record and the action bars before mining.
            autoPickupClear(inv, this, feet)
            // The event starts with 7 experience, so a full handover is 7 recorded for the player
            // and 0 left on the event.
            val (ev, delivery, runs) = autoPickupMine(this, spot, Material.DIAMOND_ORE, exp = 7)
            val got = autoPickupItems(inv)
            t.detail("inventory ${got.map { "${it.type} x${it.amount}" }}, floor ${autoPickupFloor(this, feet).size}, xp ${platform.capturedExperience[tester.uuid]}")
            all(
                expect(runs.size, 1),
                expect(got.map { it.type to it.amount }, listOf(Material.DIAMOND to 1)),
                expect(autoPickupFloor(this, feet).size, 0),
                expect(ev.isDropItems, false),
                expect(ev.isCancelled, false),
                expect(delivery?.stored to delivery?.dropped, 1 to 0),
                expect(platform.capturedExperience[tester.uuid] to ev.expToDrop, 7 to 0),
                expect(bars(), listOf("Picked up DIAMOND_ORE")),
            )
        }

        // Dirt is not in the ores group, so the auto-pickup script must not run at all.
        t.check("auto-pickup: a block that is not an ore is left alone (the script filters on the ores group)") {
            autoPickupClear(inv, this, feet)
            // The tool and exp defaults apply: a plain diamond pickaxe and 0 experience.
            val (ev, delivery, runs) = autoPickupMine(this, spot, Material.DIRT)
            all(
                expect(runs.size, 0),
                expect(ev.isDropItems, true),
                expect(delivery, null),
                expect(autoPickupItems(inv).size, 0),
                expect(bars(), emptyList<String>()),
            )
        }

        // Silk Touch level 1 must yield the ore block itself instead of a diamond.
        t.check("auto-pickup: Silk Touch gives the ore block itself") {
            autoPickupClear(inv, this, feet)
            val (ev, _, _) = autoPickupMine(this, spot, Material.DIAMOND_ORE, autoPickupTool(Enchantment.SILK_TOUCH to 1))
            all(
                expect(autoPickupItems(inv).map { it.type to it.amount }, listOf(Material.DIAMOND_ORE to 1)),
                expect(ev.isDropItems, false),
            )
        }

        // Samples the number of diamonds per break, with and without Fortune III.
        t.check("auto-pickup: Fortune III gives more than one diamond sometimes and never fewer than one; no Fortune always gives exactly one") {
            // This local plain holds counts and hides the serializer field inside this check.
            val plain = (1..30).map {
                autoPickupClear(inv, this, feet)
                autoPickupMine(this, spot, Material.DIAMOND_ORE)
                autoPickupItems(inv).sumOf { s -> s.amount }
            }
            // Fortune III can multiply the one diamond up to 4. Over 40 breaks, seeing at least
            // one count above 1 is expected, and any count outside 1 to 4 fails.
            val fortune = (1..40).map {
                autoPickupClear(inv, this, feet)
                autoPickupMine(this, spot, Material.DIAMOND_ORE, autoPickupTool(Enchantment.FORTUNE to 3))
                autoPickupItems(inv).sumOf { s -> s.amount }
            }
            t.detail("fortune counts ${IntGrouping(fortune).eachCount().toSortedMap()}")
            all(
                if (plain.all { it == 1 }) null else "without fortune: ${plain.toSet()}",
                if (fortune.all { it in 1..4 } && fortune.any { it > 1 }) null
                else "with fortune III: ${fortune.toSet()}",
            )
        }

        // Every slot filled with full cobblestone stacks leaves no room, so the one diamond must
        // be dropped.
        t.check("auto-pickup: with a full inventory the diamond drops at the player's feet") {
            autoPickupClear(inv, this, feet)
            // 36 full stacks of 64 cobblestone, one in every slot.
            for (slot in 0 until 36) inv.setItem(slot, ItemStack(Material.COBBLESTONE, 64))
            val (_, delivery, _) = autoPickupMine(this, spot, Material.DIAMOND_ORE)
            // Only diamond items near the feet are counted, so other items on the floor do not
            // matter.
            val onFloor = autoPickupFloor(this, feet).filter { it.itemStack.type == Material.DIAMOND }.sumOf { it.itemStack.amount }
            t.detail("stored ${delivery?.stored}, dropped ${delivery?.dropped}, on the floor $onFloor")
            all(
                expect(delivery?.stored to delivery?.dropped, 0 to 1),
                expect(onFloor, 1),
                expect(autoPickupItems(inv).none { it.type == Material.DIAMOND }, true),
            )
        }

        t.check("auto-pickup: with room for only some of the drops, what fits goes in and the rest drops at the feet") {
            autoPickupClear(inv, this, feet)
            // Fill all but the last slot with full cobblestone stacks; the last slot holds 62 redstone, so only 2 more fit.
            for (slot in 0 until 35) inv.setItem(slot, ItemStack(Material.COBBLESTONE, 64))
            // 62 redstone plus 2 makes a full stack of 64, which is why 2 is expected as stored.
            inv.setItem(35, ItemStack(Material.REDSTONE, 62))
            // No experience is set, so only item delivery is under test.
            val (_, delivery, _) = autoPickupMine(this, spot, Material.REDSTONE_ORE, autoPickupTool(), exp = 0)
            val inInventory = autoPickupItems(inv).filter { it.type == Material.REDSTONE }.sumOf { it.amount }
            val onFloor = autoPickupFloor(this, feet).filter { it.itemStack.type == Material.REDSTONE }.sumOf { it.itemStack.amount }
            t.detail("stored ${delivery?.stored}, dropped ${delivery?.dropped}, inventory redstone $inInventory, floor $onFloor")
            // If the ore drops 4, then 2 are stored and 2 drop; if it drops 5, then 2 are stored
            // and 3 drop. The dropped count must match what lies on the floor.
            all(
                expect(inInventory, 64),
                expect(delivery?.stored, 2),
                expect(delivery?.dropped, onFloor),
                if (onFloor in 2..3) null else "redstone ore drops 4 or 5, so 2 or 3 are left over, got $onFloor",
            )
        }

        // A second script cancels emerald ore breaks; the cancel must win over auto-pickup.
        t.check("auto-pickup: another script canceling the break wins: nothing is picked up and the block stays") {
            autoPickupClear(inv, this, feet)
            // The protecting script only reacts to EMERALD_ORE, then cancels and tells the player.
            write("r2-protect", """{"format":1,"id":"r2-protect","version":1,
                "triggers":[{"id":"t","type":"block_break","inputs":{"block_type":{"literal":"EMERALD_ORE"}},"entry":"c"}],
                "blocks":[{"id":"c","type":"cancel_event","next":"m"},
                  {"id":"m","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"Not this ore, {player}."}}}]}""")
            // Loads r2-protect next to the smoke scripts.
            reload()
            // Two runs are expected, one per script, because both react to the emerald break.
            val (ev, delivery, runs) = autoPickupMine(this, spot, Material.EMERALD_ORE)
            // Drained before the cleanup reload, so told holds only the protect script's message.
            val told = said()
            // The protect script is removed and reloaded away before the checks, so it cannot
            // affect later sections.
            File(scriptsDir, "r2-protect.json").delete()
            reload()
            t.detail("runs ${runs.size}, told $told")
            // A canceled break keeps item drops on and delivers nothing. {player} is filled with
            // the tester's name.
            all(
                expect(runs.size, 2),
                expect(ev.isCancelled, true),
                expect(ev.isDropItems, true),
                expect(delivery, null),
                expect(autoPickupItems(inv).size, 0),
                expect(told, listOf("Not this ore, selftest.")),
            )
        }

        // Creative mode, and a player with no registered inventory, must both leave the break to
        // vanilla.
        t.check("auto-pickup: nothing happens in Creative, or when the player has no inventory (offline): the block drops as usual") {
            autoPickupClear(inv, this, feet)
            // creative = true is passed straight into blockBreakFired.
            val (evCreative, creativeDelivery, _) = autoPickupMine(this, spot, Material.DIAMOND_ORE, creative = true)
            // With the tester's inventory entry removed, the player counts as offline for pickup.
            platform.testInventories.remove(tester.uuid)
            val (evOffline, offlineDelivery, _) = autoPickupMine(this, spot, Material.DIAMOND_ORE)
            // The inventory goes back so later code still finds it.
            platform.testInventories[tester.uuid] = inv
            all(
                expect(evCreative.isDropItems to creativeDelivery, true to null),
                expect(evOffline.isDropItems to offlineDelivery, true to null),
                expect(autoPickupItems(inv).size, 0),
            )
        }
        // Setting the spot to AIR removes the last mined ore block.
        autoPickupOre(this, spot, Material.AIR)
        // Continues the chain with place and click.
        placeAndClick()
    }

    /**
     * Tests block-place and entity-click scripts with real blocks and spawned mobs.
     */
    private fun placeAndClick() {
        // Place checks use a spot 8 blocks along x and z from base.
        val spot = base.clone().add(8.0, 0.0, 8.0)

        // A script refuses TNT placement; any other block type must pass untouched.
        t.check("place: a script cancels TNT being placed and tells the player; other blocks are left alone") {
            // Cancels TNT placement and tells the player; {block_type} is filled with the placed
            // type.
            write("r2-place", """{"format":1,"id":"r2-place","version":1,
                "triggers":[{"id":"t","type":"block_place","inputs":{"block_type":{"literal":"TNT"}},"entry":"c"}],
                "blocks":[{"id":"c","type":"cancel_event","next":"m"},
                  {"id":"m","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"No {block_type} here!"}}}]}""")
            reload()

            // The block is really set first, so the place event reads TNT from the world.
            val block = world.getBlockAt(spot)
            block.type = Material.TNT
            // Drops chat left over from earlier sections.
            said.clear()
            val tnt = Probe()
            // The Probe counts how many times this placement is canceled.
            plugin.dispatch("block_place", blockPlaceFired(tester, block, tnt))
            val told = said()

            // The script only watches TNT; a gold block is left alone.
            block.type = Material.GOLD_BLOCK
            // The same placement again, now as a gold block.
            val gold = Probe()
            plugin.dispatch("block_place", blockPlaceFired(tester, block, gold))
            // Resets the test block to air before cleanup.
            block.type = Material.AIR

            // The place script is deleted and reloaded away so later sections do not run it.
            File(scriptsDir, "r2-place.json").delete()
            reload()
            // The gold placement must add no messages, which the second said() drain shows.
            all(
                expect(tnt.cancels, 1),
                expect(told, listOf("No TNT here!")),
                expect(gold.cancels, 0),
                expect(said(), emptyList<String>()),
            )
        }

        // Every mob spawned below, the pig included, is collected here so all can be removed after
        // the check.
        val cows = mutableListOf<Entity>()
        // Only a cow named Bessie with the shop tag matches all three trigger filters.
        t.check("click: a script reacting to a named cow with a tag cancels the click; a pig, an unnamed cow or a cow without the tag does not") {
            // The trigger filters on entity type COW, name Bessie and tag shop.
            write("r2-click", """{"format":1,"id":"r2-click","version":1,
                "triggers":[{"id":"t","type":"entity_click","inputs":{"entity_type":{"literal":"COW"},"name":{"literal":"Bessie"},"tag":{"literal":"shop"}},"entry":"c"}],
                "blocks":[{"id":"c","type":"cancel_event","next":"m"},
                  {"id":"m","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"{entity_type} clicked"}}}]}""")
            reload()

            // Each result pairs the cancel count with the chat lines that click produced.
            val bessie = placeAndClickClick(this, placeAndClickCow(this, cows, "Bessie", "shop"))
            // Named Bessie, but without the shop tag.
            val noTag = placeAndClickClick(this, placeAndClickCow(this, cows, "Bessie"))
            // Tagged shop, but without a name.
            val unnamed = placeAndClickClick(this, placeAndClickCow(this, cows, null, "shop"))
            // A pig named Bessie with the shop tag, so only its entity type differs.
            val pig = placeAndClickClick(this, world.spawn(base.clone().add(12.5, 0.0, 12.5), Pig::class.java) {
                it.setAI(false)
                it.customName(Component.text("Bessie"))
                it.addScoreboardTag("shop")
            }.also { cows += it })
            t.detail("bessie $bessie, noTag $noTag, unnamed $unnamed, pig $pig")

            // The click script is removed before the checks so later sections do not run it.
            File(scriptsDir, "r2-click.json").delete()
            reload()
            // Only Bessie is canceled, once, and {entity_type} must come out as COW.
            all(
                expect(bessie, 1 to listOf("COW clicked")),
                expect(noTag.first, 0),
                expect(unnamed.first, 0),
                expect(pig.first, 0),
            )
        }

        // Removes every mob spawned for the click check.
        cows.forEach { it.remove() }
        // Continues the chain with the world checks.
        world_()
    }

    // --- world checks -------------------------------------------------------

    private fun world_() {
        // A motionless cow tagged tp faces yaw 123, so the teleport can show whether facing is
        // kept.
        val cow = world.spawn(base.clone().add(14.5, 0.0, 14.5), Cow::class.java) {
            it.setAI(false)
            it.addScoreboardTag("tp")
            it.setRotation(123.0f, 0.0f)
        }
        // The teleport target sits at a block centre, 20.5 by 22.5 from base.
        val goal = base.clone().add(20.5, 0.0, 22.5)
        // The block every set_block step in r2-world writes to.
        val spot = base.clone().add(24.0, 0.0, 24.0)
        // The chain at spot runs as follows. Gold is placed by replace and read back as
        // GOLD_BLOCK. Diamond with skip finds the spot occupied, so GOLD_BLOCK is read again.
        // Planks replace the gold, stone with break removes the planks so they drop as an item,
        // air replaces the stone, and AIR is read. That order gives the expected told list and the
        // one planks item.
        write("r2-world",
            """{"format":1,"id":"r2-world","version":1,
            "triggers":[{"id":"t","type":"entity_click","inputs":{"tag":{"literal":"tp"}},"entry":"go"}],
            "blocks":[
              {"id":"go","type":"teleport","inputs":{"entity":{"provided":"entity"},"location":${worldLit(goal)},"keep_facing":{"literal":true}},"next":"gold"},
              ${worldSetBlock(spot, "gold", "GOLD_BLOCK", "replace", "s1")}, ${worldSay(spot, "s1", "skip")},
              ${worldSetBlock(spot, "skip", "DIAMOND_BLOCK", "skip", "s2")}, ${worldSay(spot, "s2", "planks")},
              ${worldSetBlock(spot, "planks", "OAK_PLANKS", "replace", "brk")},
              ${worldSetBlock(spot, "brk", "STONE", "break", "air")},
              ${worldSetBlock(spot, "air", "AIR", "replace", "s3")}, ${worldSay(spot, "s3", null)}]}""")

        // The script has to load with no issues before the next check dispatches it.
        t.check("world: the script loads") {
            // single fails if the reload yields no result, or several, for r2-world.
            val r = reload().single { it.id == "r2-world" }
            if (r.ok && r.issues.isEmpty()) null else r.issues.toString()
        }

        // Runs the whole r2-world chain by clicking the tp cow.
        t.check("world: teleport moves a real cow and keeps its facing; set block and block type at read the real world") {
            // Air first, so the replace and skip steps begin from an empty spot.
            val spotBlock = world.getBlockAt(spot)
            spotBlock.type = Material.AIR
            // Drops any leftover chat before the click.
            said.clear()
            // The Probe is not read; this check needs only the runs.
            val runs = plugin.dispatch("entity_click", entityClickFired(tester, cow, Probe()))
            val told = said()
            val moved = cow.location
            // Collects planks items within 3 blocks of the block's centre, which is where the
            // break step drops them.
            val planksDropped = world.getNearbyEntities(spot.clone().add(0.5, 0.5, 0.5), 3.0, 3.0, 3.0)
                .filterIsInstance<Item>()
                .filter { it.itemStack.type == Material.OAK_PLANKS }
            t.detail("cow now at ${"%.1f, %.1f, %.1f".format(moved.x, moved.y, moved.z)} yaw ${moved.yaw}, said $told, planks on the floor ${planksDropped.size}")
            // The dropped planks are removed so they cannot mix into later floor checks.
            planksDropped.forEach { it.remove() }
            // One run with no error. The cow must end within 0.01 of the goal on each axis and
            // within 0.5 of yaw 123.
            all(
                expect(runs.map { it.error }, listOf(null)),
                if (abs(moved.x - goal.x) < 0.01 && abs(moved.y - goal.y) < 0.01 && abs(moved.z - goal.z) < 0.01) null
                else "cow is at $moved",
                if (abs(moved.yaw - 123.0f) < 0.5) null else "yaw ${moved.yaw} was not kept",
                expect(told, listOf("GOLD_BLOCK", "GOLD_BLOCK", "AIR")),
                expect(spotBlock.type, Material.AIR),
                expect(planksDropped.size, 1))
        }

        // A set_block whose type is an item must fail the run, name its input, and leave the world
        // as it was.
        t.check("world: set block with a type that is not a block is a runtime error naming the input, and nothing changes") {
            val spotBlock = world.getBlockAt(spot)
            // Cobblestone is placed first, so a change at the spot would show.
            spotBlock.type = Material.COBBLESTONE
            // The script reacts to a different tag, so r2-world does not fire for this cow.
            write("r2-bad-block",
                """{"format":1,"id":"r2-bad-block","version":1,
                "triggers":[{"id":"t","type":"entity_click","inputs":{"tag":{"literal":"bad-block"}},"entry":"b"}],
                "blocks":[{"id":"b","type":"set_block","inputs":{"location":${worldLit(spot)},"block_type":{"literal":"DIAMOND_SWORD"}}}]}""")
            // Loads r2-bad-block before the cow is clicked.
            reload()
            // A second, motionless cow carrying the bad-block tag.
            val other = world.spawn(base.clone().add(16.5, 0.0, 16.5), Cow::class.java) {
                it.setAI(false)
                it.addScoreboardTag("bad-block")
            }
            // Other scripts may run for the click, so the run is picked by script id.
            val run = plugin.dispatch("entity_click", entityClickFired(tester, other, Probe()))
                .single { it.script.id == "r2-bad-block" }
            // The cow and the script are removed before the spot is read.
            other.remove()
            File(scriptsDir, "r2-bad-block.json").delete()
            reload()
            // Read before the reset below, so it shows whether the failed run changed the block.
            val still = spotBlock.type
            // The spot goes back to air.
            spotBlock.type = Material.AIR
            all(
                expect(run.error?.input, "block_type"),
                expect(run.error?.message, "'DIAMOND_SWORD' is not a block"),
                expect(still, Material.COBBLESTONE))
        }

        // Platform calls given an unloaded world, or a height outside the world, must throw
        // WorldException naming the input.
        t.check("world: a world that is not loaded is an error for teleport and block type, even for a made-up player") {
            // A world name that is not loaded on the server.
            val loc = LocationValue("not-a-world", 0.0, 0.0, 0.0)
            val problems = mutableListOf<String>()
            // If no exception comes, the call's name is recorded as a problem; if one comes, its
            // message or input is checked instead.
            try {
                // Teleporting even a player made up from the tester's UUID must fail on the world
                // before anything else.
                platform.teleport(PlayerValue(tester.uuid, "x"), loc, false)
                problems += "teleport"
            } catch (e: WorldException) {
                if (!e.message!!.contains("not loaded")) problems += e.message!!
            }
            try {
                // Reading a block in an unloaded world must name the location input.
                platform.blockTypeAt(loc)
                problems += "blockTypeAt"
            } catch (e: WorldException) {
                if (e.input != "location") problems += "input ${e.input}"
            }
            try {
                // Loaded world but a non-block type, so the error must name block_type instead.
                platform.setBlock(at(base), "STONE_SWORD", IfOccupied.REPLACE)
                problems += "setBlock"
            } catch (e: WorldException) {
                if (e.input != "block_type") problems += "input ${e.input}"
            }
            // Five blocks above maxHeight in the loaded world must be refused as outside the
            // world.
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

        // locationOf must handle a real cow, a fake player, and an unknown UUID.
        t.check("world: location of a real cow and a made-up player, with eyes and center") {
            // The rotation must come back unchanged as the location's yaw and pitch.
            cow.setRotation(33.0f, 5.0f)
            // !! requires a location for a cow that exists; EYES and CENTER must come back too.
            val feet = platform.locationOf(EntityValue(cow.uniqueId), BodyPart.FEET)!!
            val eyes = platform.locationOf(EntityValue(cow.uniqueId), BodyPart.EYES)!!
            val center = platform.locationOf(EntityValue(cow.uniqueId), BodyPart.CENTER)!!
            // fake(7) exists only in fakePlayers, so its location must be exactly what was stored.
            val ghost = fake(7)
            platform.fakePlayers[ghost.uuid] = LocationValue(world.name, 1.0, 2.0, 3.0, 40.0, 4.0)
            val ghostAt = platform.locationOf(ghost, BodyPart.FEET)
            // Removed right after the read, so later sections do not find it.
            platform.fakePlayers.remove(ghost.uuid)
            // A random UUID matches no entity and must give null.
            val gone = platform.locationOf(EntityValue(UUID.randomUUID()), BodyPart.FEET)
            all(
                expect(feet.yaw to feet.pitch, 33.0 to 5.0),
                if (eyes.y > feet.y && center.y > feet.y && center.y < eyes.y + 0.5) null
                else "feet ${feet.y} center ${center.y} eyes ${eyes.y}",
                expect(ghostAt, LocationValue(world.name, 1.0, 2.0, 3.0, 40.0, 4.0)),
                expect(gone, null))
        }

        // Removes the cow, then deletes and reloads away the world script.
        cow.remove()
        File(scriptsDir, "r2-world.json").delete()
        reload()
        // Continues the chain with the look checks.
        looking()
    }

  private fun looking() {
    // This local base is 30 blocks further along z than the field of the same name and hides it
    // here.
    val base = base.clone().add(0.0, 0.0, 30.0)
    // The eye sits at the centre of the row's first block, 0.9 above its floor.
    val eye = Location(world, base.x + 0.5, base.y + 0.9, base.z + 0.5, -90f, 0f)   // yaw -90 faces +x
    // The block dx steps along x from this base, in the same row as the eye.
    fun block(dx: Int) = world.getBlockAt(base.blockX + dx, base.blockY, base.blockZ)
    // Clears 15 blocks, dx 0 to 14, so only blocks the tests place can stop a ray.
    for (dx in 0..14) block(dx).type = Material.AIR
    // The wall every look test expects to hit.
    block(10).type = Material.STONE

    // The stone's near face is 9.5 blocks from the eye (x + 10 minus x + 0.5), so 4 falls short
    // and 12 reaches it.
    t.check("look: a ray from the eyes finds the block within the distance, and not beyond it") {
      // Passing null means no entity is excluded, and false means fluids do not stop the ray.
      val near = PaperWorld.look(eye, null, 4.0, false)
      val far = PaperWorld.look(eye, null, 12.0, false)
      all(
        expect(near.block, null),
        expect(far.block?.type, "STONE"),
        expect(far.block?.at, LocationValue(world.name, block(10).x.toDouble(), block(10).y.toDouble(), block(10).z.toDouble())),
        expect(far.entity, null)
      )
    }

    // The helper places grass and then water at dx 7 and clears it again.
    t.check("look: grass is looked through, and water only stops the ray when asked to") { lookingPastGrassAndWater(eye, base) }

    // The helper spawns its cows and removes them again.
    t.check("look: the nearest entity in front of the block is found, one behind the block is not, and the looker is never their own target") {
      lookingAtEntities(eye, base)
    }

    // lookTarget goes through the platform, which reads fakeEyes for the made-up player.
    t.check("look: through the platform a made-up player looks where its eyes say, and an unknown player is offline") {
      val ghost = fake(8)
      // Eyes for fake(8) looking along the row at the stone.
      platform.fakeEyes[ghost.uuid] = eye
      val seen = platform.lookTarget(ghost, 12.0, false)
      // also runs after the call, so up is still taken looking along the row, and only the next
      // call looks up.
      val up = platform.lookTarget(ghost, 12.0, false).also {
        platform.fakeEyes[ghost.uuid] = Location(world, eye.x, eye.y, eye.z, 0f, -90f)
      }
      // The eyes were just tilted to pitch -90.
      val sky = platform.lookTarget(ghost, 12.0, false)          // pitch -90 looks up: nothing there
      // The fake eyes are removed after use.
      platform.fakeEyes.remove(ghost.uuid)
      all(
        expect(seen?.block?.type, "STONE"),
        expect(up?.block?.type, "STONE"),
        expect(sky?.block, null),
        expect(platform.lookTarget(fake(9), 5.0, false), null)
      )
    }

    // Clicking an entity tagged look checks with has_target whether a block is within 12. If one
    // is, target_block's location is set to glass; otherwise the player is told nothing is in
    // sight.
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
    // The helper reloads, clicks twice, then clears the row and unloads the script.
    t.check("look: a script checks it is looking at a block before setting the block it looks at to glass") {
      lookingScriptSetsGlass(eye, base)
    }
    // Continues the chain with the step checks.
    steps()
  }

    private fun steps() {
        // The plate test site is 30 blocks along x and z from base.
        val plateAt = base.clone().add(30.0, 0.0, 30.0)
        // The light weighted plate is the gold one that the parkour script expects.
        val plate = world.getBlockAt(plateAt).apply { type = Material.LIGHT_WEIGHTED_PRESSURE_PLATE }
        // A stone three blocks along x, used for the block-under-feet case.
        val stone = world.getBlockAt(plateAt.clone().add(3.0, 0.0, 0.0)).apply { type = Material.STONE }

        // stoodOn must prefer a plate at the feet, then the block below, then nothing.
        t.check("steps: the block a player stands on is the pressure plate they are in, else the block under their feet, else nothing") {
            // Feet 0.1 up into the plate's own block space.
            val inPlate = PaperWorld.stoodOn(plateAt.clone().add(0.5, 0.1, 0.5))
            // Feet on top of the stone block; the location is copied, so stone is not moved.
            val onStone = PaperWorld.stoodOn(stone.location.add(0.5, 1.0, 0.5))
            // Six blocks up in open air, with nothing at or just below the feet.
            val air = PaperWorld.stoodOn(stone.location.add(0.5, 6.0, 0.5))
            all(
                expect(inPlate?.type, Material.LIGHT_WEIGHTED_PRESSURE_PLATE),
                expect(onStone?.type, Material.STONE),
                expect(air, null),
                expect(PaperWorld.isPlate(plate) to PaperWorld.isPlate(stone), true to false),
            )
        }

        // Dispatches a step on the plate and reads the checkpoint the parkour script saves.
        t.check("steps: stepping on the gold plate runs the parkour script, which saves the middle of the plate as the checkpoint") {
            // Drops old action bars so only this step's messages are checked.
            bars.clear()
            val h = Probe()
            val runs = plugin.dispatch(
                "player_steps_on",
                stepFired(tester, blockLocation(plate), plate.type.name, true, world.name, h),
            )
            // The checkpoint belongs to the tester, read as a location.
            val saved = plugin.saved.get(tester.uuid, "checkpoint", TypeRef.parse("location"))
            t.detail("$saved")
            all(
                expect(runs.map { it.error }, listOf<String?>(null)),
                expect(saved, LocationValue(world.name, plate.x + 0.5, plate.y.toDouble(), plate.z + 0.5)),
                expect(bars(), listOf("✔ Checkpoint saved")),
                expect(h.cancels, 0),
            )
        }

        // Stepping on stone, or on an iron plate, must start no run.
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

        // Removes the plate and the stone once the step checks are done.
        plate.type = Material.AIR
        stone.type = Material.AIR

        // The void region sends the tester back to the checkpoint saved by the step check above,
        // keeping the tester's facing.
        t.check("regions: entering the void region sends the player back to their checkpoint, keeping their facing") {
            // Starts with no fake players and no recorded teleports.
            platform.fakePlayers.clear()
            platform.fakeTeleports.clear()
            // Entering means moving from (995, -62, 995) to (1005, -62, 1005); the test expects
            // the first outside the void region and the second inside.
            val inVoid = Location(world, 1005.0, -62.0, 1005.0)
            val outside = Location(world, 995.0, -62.0, 995.0)
            // The fake player starts in the void facing yaw 77, so the teleport can show the
            // facing was kept.
            platform.fakePlayers[tester.uuid] = at(inVoid.clone().apply { yaw = 77f })

            // transitions compares the old and new positions and returns a (trigger type, fired
            // data) pair for each region crossed.
            val enter = plugin.regions.transitions(tester.uuid, tester.name, outside, inVoid)
            // Each transition is dispatched the same way the region tracker would.
            val runs = enter.flatMap { (type, fired) -> plugin.dispatch(type, fired) }
            // Takes the checkpoint saved by the step check; the cast throws if no location was
            // saved.
            val checkpoint = plugin.saved.get(tester.uuid, "checkpoint", TypeRef.parse("location")) as LocationValue
            // Where the teleport left the fake player.
            val now = platform.fakePlayers[tester.uuid]!!
            t.detail("transitions ${enter.map { it.first }}, teleports ${platform.fakeTeleports.map { it.third }}, now ${now.x}, ${now.y}, ${now.z} yaw ${now.yaw}")

            // Exactly one recorded teleport, whose third field is true, and the player's position
            // equals the checkpoint with yaw still 77.
            all(
                expect(enter.map { it.first }, listOf("player_enters_region")),
                expect(runs.map { it.error }, listOf<String?>(null)),
                expect(platform.fakeTeleports.map { it.third }, listOf(true)),
                expect(Triple(now.x, now.y, now.z), Triple(checkpoint.x, checkpoint.y, checkpoint.z)),
                expect(now.yaw, 77.0),
                expect(bars().single().contains("Back to your checkpoint"), true),
            )
        }

        // Checks that moving inside fires nothing, leaving fires once, and overlapping regions
        // each fire.
        t.check("regions: leaving it is reported once, nothing is reported while moving inside, and overlapping regions each fire") {
            val inside = Location(world, 1005.0, -62.0, 1005.0)
            val inside2 = Location(world, 1006.0, -62.0, 1005.0)
            val outside = Location(world, 995.0, -62.0, 995.0)

            // Both points are inside the void region, so no transition may fire.
            val within = plugin.regions.transitions(tester.uuid, tester.name, inside, inside2)

            // Crossing out of the void region.
            val leave = plugin.regions.transitions(tester.uuid, tester.name, inside2, outside)

            // r2-inner spans 1002 to 1008 on x and z and -64 to -60 on y, which holds inside but
            // not outside.
            val inner = Selection()
            inner.set(1, Selection.Corner(world.name, 1002, -64, 1002))
            inner.set(2, Selection.Corner(world.name, 1008, -60, 1008))
            // Messages from this save are discarded with the unused capture list.
            plugin.regions.save(capture().first, inner, "r2-inner")
            // Entering both regions at once must fire one enter for each, r2-inner first and then
            // void.
            val both = plugin.regions.transitions(tester.uuid, tester.name, outside, inside)
            // The cast pulls the region name each fired event carries.
            val regionsOf = both.map { (type, fired) -> type to (fired.provided["region"] as TextValue).value }
            // Leaving both must likewise fire two leaves.
            val out = plugin.regions.transitions(tester.uuid, tester.name, inside, outside)
            // r2-inner is deleted before phase 2, which expects only the four kept regions.
            plugin.regionBook.delete("r2-inner")

            all(
                expect(within, emptyList<Pair<String, Fired>>()),
                expect(leave.map { it.first }, listOf("player_leaves_region")),
                expect(regionsOf, listOf("player_enters_region" to "r2-inner", "player_enters_region" to "void")),
                expect(out.map { it.first }, listOf("player_leaves_region", "player_leaves_region")),
            )
        }

        // Checks what a region trigger passes to the script, and that matches compares the region
        // input by value.
        t.check("regions: the player value, region name and block location come through to the script") {
            val f = regionFired(tester, "arena", LocationValue(world.name, 1.0, 2.0, 3.0), world.name)
            all(
                expect(f.provided["region"], TextValue("arena")),
                expect(f.provided["player"], tester),
                expect(f.matches(mapOf("region" to TextValue("arena"))), true),
                expect(f.matches(mapOf("region" to TextValue("void"))), false),
            )
        }

        // Clears the fake players before the timer section.
        platform.fakePlayers.clear()
        // Continues the chain with the timer check.
        timer()
    }

  // ── A real tick-counted timer, duration saved, end run ────────────────────────
  //
  // Given a running round whose time_left is 3, when the timer ticks, then the round announces
  // the last seconds, and at 0 the players still in the arena are sent back to the spawn point.

  private fun timer() {
    // !! requires the arena region, which the region check earlier found.
    val arena = plugin.regionBook["arena"]!!
    // Two players placed inside the arena and one outside, so the end of the round must teleport
    // only the two.
    val inA = fake(11, "inA")
    val inB = fake(12, "inB")
    val lobby = fake(13, "lobby")
    // Two blocks inside the minimum corner on x and z; inB, below, is two blocks inside the
    // maximum corner.
    platform.fakePlayers[inA.uuid] = LocationValue(world.name, arena.minX + 2.0, 10.0, arena.minZ + 2.0)
    platform.fakePlayers[inB.uuid] = LocationValue(world.name, arena.maxX - 2.0, 10.0, arena.maxZ - 2.0)
    // The lobby player stands at (0.5, 65, 0.5), where the arena players are expected to be sent.
    platform.fakePlayers[lobby.uuid] = LocationValue(world.name, 0.5, 65.0, 0.5)
    // Chat lists are created up front, so getValue in the checks cannot throw and an empty list
    // means nothing was sent.
    for (player in listOf(inA, inB, lobby)) {
      platform.captured.getOrPut(player.uuid) { mutableListOf() }
    }
    // Teleports are recorded from empty, so the count the wait condition reads starts at zero.
    platform.fakeTeleports.clear()
    // A non-null list turns broadcast capture on; setting it back to null below turns it off.
    platform.capturedBroadcasts = mutableListOf()

    // The null owner makes this a shared value rather than a per-player one; from 3, the expected
    // announcements are 2s, 1s, then "Time is up!".
    plugin.saved.set(null, "time_left", TypeRef.parse("number"), NumberValue(3.0))
    // round_running true lets the timer script count.
    plugin.saved.set(null, "round_running", TypeRef.parse("boolean"), BooleanValue(true))

    // Given 160, the callback runs once two teleports are recorded, one for each arena player.
    t.whenReady(160, { platform.fakeTeleports.size >= 2 }) { waited ->
      val said = (platform.capturedBroadcasts ?: emptyList()).toList()
      platform.capturedBroadcasts = null
      // Both arena players must be teleported, inA to the spawn point, while the lobby player is
      // neither moved nor messaged.
      t.check(
        "timer: the round counts down on the real timer, announces the last seconds, and sends the arena's players to the spawn point",
      ) {
        t.detail("after $waited ticks: $said")
        all(
          expect(said, listOf("Round · 2s left", "Round · 1s left", "Time is up!")),
          expect(platform.fakeTeleports.map { it.first }.toSet(), setOf(inA.uuid, inB.uuid)),
          expect(platform.fakePlayers[inA.uuid]?.let { Triple(it.x, it.y, it.z) }, Triple(0.5, 65.0, 0.5)),
          expect(platform.fakePlayers[lobby.uuid]?.x, 0.5), // outside the arena: not moved
          expect(platform.captured.getValue(lobby.uuid), emptyList<String>()),
          expect(platform.captured.getValue(inA.uuid), listOf("The round is over. Back to the spawn point!")),
        )
      }

      // Clears every fake and captured entry this round made before calling done.
      platform.fakePlayers.clear()
      platform.fakeTeleports.clear()
      // Removes the captured chat lists of the three timer players.
      platform.captured.keys.removeAll(setOf(inA.uuid, inB.uuid, lobby.uuid))
      platform.testInventories.clear()
      platform.testFeet.clear()
      platform.fakeEyes.clear()
      // Ends phase 1 with the callback stored by run.
      done()
    }
  }

  // ── Phase 2: restart keeps the regions, and the protection still holds ────────

  private fun phase2() {
    // The list must match in order, so only arena, r2-keep, spawn and void may have survived the
    // restart.
    t.check("restart: regions.json was read: every region saved before the restart is back, exactly") {
      val names = plugin.regionBook.all().map { it.name }
      t.detail(names.toString())
      all(
        expect(names, listOf("arena", "r2-keep", "spawn", "void")),
        expect(plugin.regionBook["r2-keep"], Region.of("r2-keep", world.name, -5, 60, -5, 5, 70, 5)),
        expect(plugin.regionBook["arena"]?.world, world.name),
      )
    }

    // Lists any of the four smoke scripts with no current version.
    t.check("restart: the scripts that name regions loaded at startup, since the regions are read before them") {
      val missing =
        listOf("smoke-pvp-spawn", "smoke-auto-pickup", "smoke-parkour", "smoke-round-timer").filter {
          plugin.scripts.current(it) == null
        }
      if (missing.isEmpty()) null else "not loaded: $missing"
    }

    // Replays the spawn pvp check after the restart, using the spawn region read back from disk.
    t.check("restart: the spawn protection still works from the saved region, and location-in-region reads the stored box") {
      val attacker = tester
      // A different fake, victim2, from the one used in phase 1.
      val victim = fake(21, "victim2")
      // The attacker stands far from spawn, so only the victim's spot decides.
      platform.fakePlayers[attacker.uuid] = LocationValue(world.name, 500.0, 65.0, 500.0)
      // x = -20.0 must be inside spawn and x = -20.5 outside, so the stored box edge lies between
      // them.
      platform.fakePlayers[victim.uuid] = LocationValue(world.name, -20.0, 65.0, 20.0)
      val inside = Probe()
      // The first hit, with the victim inside.
      plugin.dispatch("player_hits_player", hitFired(attacker, victim, world.name, false, inside))
      // half a block further out: the hit goes through
      platform.fakePlayers[victim.uuid] = LocationValue(world.name, -20.5, 65.0, 20.0)
      val outside = Probe()
      plugin.dispatch("player_hits_player", hitFired(attacker, victim, world.name, false, outside))
      // Clears the fakes and the tester's chat, which the protection message may have filled.
      platform.fakePlayers.clear()
      platform.captured[tester.uuid]?.clear()
      all(
        expect(inside.cancels, 1),
        expect(outside.cancels, 0),
      )
    }

    // ── A corrupt regions.json: set aside, warned, not overwritten ──────────

    t.check("restart: a regions.json that cannot be read is kept as regions.json.broken, the server starts with no regions, and nothing is overwritten") {
      // Corrupts the file on purpose, then loads it with a separate PaperRegions over an empty
      // book, so the live regions are not touched.
      val file = File(plugin.dataFolder, "regions.json")
      // The good text is kept so it can be written back afterwards.
      val good = file.readText()
      file.writeText("{ this is not json")
      val reads = PaperRegions(plugin, RegionBook())
      val warnings = mutableListOf<String>()
      // Collects each warning so the check can require exactly one.
      reads.warn = { warnings.add(it) }
      // Reads the corrupt file through the separate reader.
      reads.loadFile()

      // The unreadable file must be moved aside under this name, with its bytes unchanged.
      val broken = File(plugin.dataFolder, "regions.json.broken")
      val kept = if (broken.isFile) broken.readText() else null
      // Moving it aside leaves no regions.json in place.
      val gone = !file.exists()
      // put the good file back
      broken.delete()
      // The good content is written back for whatever runs next.
      file.writeText(good)
      t.detail(warnings.joinToString())
      all(
        expect(reads.book.size, 0),
        expect(kept, "{ this is not json"), // the bytes on disk were not touched
        expect(gone, true),
        if (warnings.singleOrNull()?.contains("regions.json could not be read") == true) null else "warned $warnings",
      )
    }

    // Ends phase 2.
    done()
  }

  // ── Version-containment guards ────────────────────────────────────────────────
  //
  // A member that cannot be reached is recorded together with the error it threw.

  private fun apiNeed(missing: MutableList<String>, what: String, f: () -> Any?) {
    // Records the exception's full toString rather than just its class name, and swallows any
    // Throwable so the caller goes on.
    try {
      f()
    } catch (e: Throwable) {
      missing.add("$what ($e)")
    }
  }

  /**
   * Delegates straight to PaperWorld.inGroup.
   */
  private fun apiInGroup(m: Material, g: String): Boolean = PaperWorld.inGroup(m, g)

  /**
   * Sets the block at spot to type and returns that block; with AIR it clears the spot.
   */
  private fun autoPickupOre(test: Round2SelfTest, spot: Location, type: Material): Block =
    test.world.getBlockAt(spot).also { it.type = type }

  /**
   * Only the non-empty slots.
   */
  private fun autoPickupItems(inv: Inventory): List<ItemStack> =
    inv.contents.filterNotNull()

  /**
   * Item entities within 3 blocks of the feet on each axis, the range where dropped leftovers
   * land.
   */
  private fun autoPickupFloor(test: Round2SelfTest, feet: Location): List<Item> =
    test.world.getNearbyEntities(feet, 3.0, 3.0, 3.0).filterIsInstance<Item>()

  /**
   * Resets everything a mining check reads, so each run starts from an empty inventory, floor, XP
   * record and action-bar list.
   */
  private fun autoPickupClear(inv: Inventory, test: Round2SelfTest, feet: Location) {
    inv.clear()
    autoPickupFloor(test, feet).forEach { it.remove() }
    test.platform.capturedExperience.clear()
    test.bars.clear()
  }

  /**
   * A diamond pickaxe; addUnsafeEnchantment skips level and fit checks, so Fortune 3 or Silk Touch
   * apply as given.
   */
  private fun autoPickupTool(vararg ench: Pair<Enchantment, Int>): ItemStack =
    ItemStack(Material.DIAMOND_PICKAXE).also { tool ->
      for ((e, lvl) in ench) tool.addUnsafeEnchantment(e, lvl)
    }

  /**
   * Places the block, builds a break event for it, hands the event to blockBreakFired, and
   * dispatches block_break. It returns the event, the handle's delivery and the runs.
   */
  private fun autoPickupMine(
    test: Round2SelfTest,
    spot: Location,
    type: Material,
    tool: ItemStack = autoPickupTool(),
    creative: Boolean = false,
    exp: Int = 0,
  ): Triple<BlockBreakEvent, Pickup.Delivery?, List<Run>> {
    // The event comes from breakEvent, which builds it reflectively with a null player.
    val ev = test.breakEvent(autoPickupOre(test, spot, type))
    // Scripts read and move this experience; auto-pickup is expected to leave it at 0.
    ev.expToDrop = exp
    val data = blockBreakFired(ev, test.tester, tool, creative)
    // Every loaded script with a block_break trigger may run; callers count them through
    // runs.size.
    val runs = test.plugin.dispatch("block_break", data)
    // The cast requires the fired event to be a BlockBreakHandle; delivery stays null when nothing
    // was picked up.
    return Triple(ev, (data.event as BlockBreakHandle).delivery, runs)
  }

  // ── Entity clicks ─────────────────────────────────────────────────────────────

  private fun placeAndClickClick(test: Round2SelfTest, e: Entity): Pair<Int, List<String>> {
    // Drops leftover chat, fires one click at e with a fresh Probe, and returns its cancel count
    // with the messages sent.
    test.said.clear()
    val probe = Probe()
    test.plugin.dispatch("entity_click", entityClickFired(test.tester, e, probe))
    return probe.cancels to test.said()
  }

  /**
   * Spawns a motionless cow at base + (12.5, 0, 12.5), optionally named and tagged, and adds it to
   * cows for removal.
   */
  private fun placeAndClickCow(
    test: Round2SelfTest,
    cows: MutableList<Entity>,
    name: String?,
    vararg tags: String,
  ): Cow =
    test.world
      .spawn(test.base.clone().add(12.5, 0.0, 12.5), Cow::class.java) { c ->
        c.setAI(false) // no AI: it stays where it was spawned
        // A null name leaves the cow unnamed, so name filters cannot match it.
        if (name != null) c.customName(Component.text(name))
        for (tag in tags) c.addScoreboardTag(tag)
      }
      .also { cows.add(it) }

  /**
   * A JSON location literal with only x, y and z; a location at (84, 64, 84) gives
   * {"literal":{"x":84.0,"y":64.0,"z":84.0}}.
   */
  private fun worldLit(l: Location): String = """{"literal":{"x":${l.x},"y":${l.y},"z":${l.z}}}"""

  /**
   * A set_block entry at spot with its type, if_occupied mode and next block id.
   */
  private fun worldSetBlock(spot: Location, id: String, type: String, mode: String, next: String): String =
    """{"id":"$id","type":"set_block","inputs":{"location":${worldLit(spot)},"block_type":{"literal":"$type"},"if_occupied":{"literal":"$mode"}},"next":"$next"}"""

  /**
   * Two entries: a send_chat_message whose text is a block_type_at block with the id plus _v,
   * which reads spot. A null next ends the chain there.
   */
  private fun worldSay(spot: Location, id: String, next: String?): String {
    // With next "skip" this is ,"next":"skip", which goes right after the inputs object.
    val then = if (next != null) ""","next":"$next"""" else ""
    return """{"id":"$id","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"block":"${id}_v"}}$then},
            {"id":"${id}_v","type":"block_type_at","inputs":{"location":${worldLit(spot)}}}"""
  }

        /** The block [dx] steps along x from [origin], on the test row. */
        private fun lookingBlock(origin: Location, dx: Int): Block =
            world.getBlockAt(origin.blockX + dx, origin.blockY, origin.blockZ)

        /** Spawns a cow without AI [dx] along x from [origin], centred on its block. */
        private fun lookingCow(origin: Location, dx: Double): Cow = world.spawn(
            Location(world, origin.x + dx + 0.5, origin.y, origin.z + 0.5),
            Cow::class.java,
        ) { it.setAI(false) }

        /** look passes over grass, and through water unless told to stop on fluid. */
        private fun lookingPastGrassAndWater(
            eye: Location,
            origin: Location,
        ): String? {
            // Short grass at dx 7, between the eye and the stone at dx 10.
            lookingBlock(origin, 7).type = Material.SHORT_GRASS
            // The ray must pass over the grass and report the stone.
            val grass = PaperWorld.look(eye, null, 12.0, fluids = false).block?.type
            // The grass spot becomes water.
            lookingBlock(origin, 7).type = Material.WATER
            // level with the water block, facing along the row
            val looking =
                Location(
                    world,
                    eye.x,
                    origin.y + 0.5,
                    eye.z,
                    -90f,
                    0f,
                )
            // With fluids off the ray passes through the water and reaches the stone.
            val through = PaperWorld.look(looking, null, 12.0, fluids = false).block?.type
            // With fluids on the ray stops at the water.
            val stopped = PaperWorld.look(looking, null, 12.0, fluids = true).block?.type
            // The spot goes back to air.
            lookingBlock(origin, 7).type = Material.AIR
            return all(
                expect(grass, "STONE"), // grass is passed over
                expect(through, "STONE"), // water is passed through
                expect(stopped, "WATER"), // stopping on fluid reports the water
            )
        }

        /** look reports the entity in sight, skips an excluded one, and reports no block in open air. */
        private fun lookingAtEntities(
            eye: Location,
            origin: Location,
        ): String? {
            // A cow centred at dx 6.5, in front of the stone at dx 10.
            val front = lookingCow(origin, 6.0)
            // With nothing excluded, both the cow and the stone behind it must be reported.
            val seen = PaperWorld.look(eye, null, 12.0, fluids = false)
            // Excluding the cow must drop it from the result.
            val own = PaperWorld.look(eye, front, 12.0, fluids = false)
            // The front cow is removed before the second cow is spawned.
            front.remove()
            // A cow at dx 12, behind the stone, which the wall hides.
            val behind = lookingCow(origin, 12.0)
            // Reach 14 passes the wall, so only blocking by the stone can hide the cow.
            val hidden = PaperWorld.look(eye, null, 14.0, fluids = false)
            // a parallel sightline three blocks over, with nothing in it
            val open =
                PaperWorld.look(
                    Location(
                        world,
                        eye.x,
                        eye.y,
                        eye.z + 3,
                        -90f,
                        0f,
                    ),
                    null,
                    14.0,
                    fluids = false,
                )
            // The behind cow is removed once the look calls are done.
            behind.remove()
            return all(
                expect(seen.entity, EntityValue(front.uniqueId)),
                expect(seen.block?.type, "STONE"), // looking past the cow finds the wall
                expect(own.entity, null), // the excluded entity is not reported
                expect(hidden.entity, null),
                expect(hidden.block?.type, "STONE"),
                expect(open.block, null), // nothing hit gives no block
            )
        }

        /**
         * Fires entity clicks at the r2-look script: once looking along the row,
         * once looking straight up with nothing in sight.
         */
        private fun lookingScriptSetsGlass(
            eye: Location,
            origin: Location,
        ): String? {
            // Loads r2-look, written just before this helper is called.
            val reload = reload()
            val r2 = reload.single { it.id == "r2-look" }
            // Returns the load issues when the script did not load.
            if (!r2.ok) return r2.issues.toString()
            // The marker cow at dx 0 is what gets clicked.
            val marker =
                lookingCow(origin, 0.0).apply {
                    addScoreboardTag("look")
                }
            // The tester's eyes look along the row at the stone.
            platform.fakeEyes[tester.uuid] = eye
            said.clear()
            // The first click must turn the stone at dx 10 into glass.
            plugin.dispatch("entity_click", entityClickFired(tester, marker, Probe()))
            // Read right after the first click.
            val glass = lookingBlock(origin, 10).type
            // second click looking straight up: nothing in sight
            platform.fakeEyes[tester.uuid] =
                Location(world, eye.x, eye.y, eye.z, 0f, -90f)
            plugin.dispatch("entity_click", entityClickFired(tester, marker, Probe()))
            // Only the second click's message is expected.
            val told = said()
            platform.fakeEyes.remove(tester.uuid)
            marker.remove()
            File(scriptsDir, "r2-look.json").delete()
            reload() // unload the removed script
            // Clears the row, glass included.
            for (dx in 0..14) lookingBlock(origin, dx).type = Material.AIR
            return all(
                expect(glass, Material.GLASS),
                expect(told, listOf("nothing in sight")), // with nothing in sight the script says so
            )
        }

    /**
     * Holds one linking outcome, a value or a LinkageError; get rethrows the stored error, so
     * every caller after a failed link sees the same error.
     */
    private class Linkage private constructor(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        /**
         * Returns the value unless an error was stored.
         */
        fun get(): Any? {
            val thrown = error
            if (thrown != null) throw thrown // every caller trips the same error
            return value
        }

        companion object {
            /**
             * Two slots: 0 keeps the switch call site and 1 keeps the bootstrap handle.
             */
            val cells = AtomicReferenceArray<Linkage?>(2)

            /**
             * compareAndSet only fills an empty slot, so when callers race the first outcome wins,
             * and each caller gets back whatever the slot holds.
             */
            fun keep(i: Int, value: Any?, error: LinkageError?): Linkage {
                cells.compareAndSet(i, null, Linkage(value, error))
                return cells[i]!!
            }

            /**
             * Runs the bootstrap with args; the result must be a CallSite whose target type equals
             * the MethodType in args[2].
             */
            fun site(bootstrap: MethodHandle, vararg args: Any?): Any =
                try {
                    // invokeWithArguments spreads args into the bootstrap's parameters.
                    val made = bootstrap.invokeWithArguments(*args)
                    val site = made as? CallSite ?: throw ClassCastException()
                    // A site of the wrong type is turned away here instead of failing later at
                    // invoke.
                    if (site.target.type() != args[2]) throw WrongMethodTypeException()
                    site
                } catch (error: Error) { throw error } catch (cause: Throwable) { throw BootstrapMethodError(cause) }

            /**
             * Needs a bootstrap whose first of at least two parameters is a Lookup.
             */
            fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? =
                try {
                    val leadsWithLookup =
                        bootstrap.type().parameterCount() >= 2 &&
                            bootstrap.type().parameterType(0) == MethodHandles.Lookup::class.java
                    if (!leadsWithLookup) throw BootstrapMethodError()
                    // The result is passed through an identity handle of the class in args[2],
                    // which checks that it has that type.
                    MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
                } catch (error: Error) { throw error } catch (cause: Throwable) { throw BootstrapMethodError(cause) }

            /**
             * Maps a reflective exception to its LinkageError. A LinkageError cause is used as it
             * is, and NoSuchMethodException, for example, becomes NoSuchMethodError.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                if (thrown.cause is LinkageError) return thrown.cause as LinkageError
                val made =
                    when (thrown) {
                        is IllegalAccessException -> IllegalAccessError(thrown.message)
                        is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                        is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                        else -> IncompatibleClassChangeError(thrown.message)
                    }
                // The cause, or the exception itself when there is none, is attached to the new
                // error.
                return made.apply { initCause(thrown.cause ?: thrown) }
            }

            /**
             * The cast to T is erased at runtime, so the throwable is thrown as it is, unwrapped;
             * the declared return type lets callers write throw pass(...).
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
        }
    }

    companion object {
        /**
         * Same erased-cast rethrow, kept on the outer companion.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown as T

        /** Type switch over Component and String, linked on first use and starting at [restart]. */
        private fun typeSwitch(value: Any?, restart: Int): Int {
            // Links on first use and stores the site in slot 0; a LinkageError is stored too, so
            // later calls rethrow it without linking again.
            val linked =
                Linkage.cells[0] ?: try {
                    // The labels are Component then String, so a value matching neither gives 2
                    // and null gives -1.
                    Linkage.keep(
                        0,
                        Linkage.site(
                            switchBootstrap(),
                            MethodHandles.lookup(),
                            "typeSwitch",
                            switchType(),
                            Component::class.java,
                            String::class.java,
                        ),
                        null,
                    )
                } catch (error: LinkageError) {
                    // A failure is stored in slot 0 as well.
                    Linkage.keep(0, null, error)
                }
            try {
                // Calls the site with the value and the label index to start from.
                return (linked.get() as CallSite).target.invoke(value, restart) as Int
            } catch (thrown: Throwable) {
                // Rethrows anything from the call unchanged.
                throw Linkage.pass<Throwable>(thrown)
            }
        }

        /**
         * Looks up SwitchBootstraps.typeSwitch once, storing the handle or the failure in slot 1.
         */
        private fun switchBootstrap(): MethodHandle {
            val linked =
                Linkage.cells[1] ?: try {
                    Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()),
                        null,
                    )
                } catch (error: ReflectiveOperationException) {
                    // For example, a NoSuchMethodException becomes a NoSuchMethodError and is
                    // stored.
                    Linkage.keep(1, null, Linkage.failure(error))
                } catch (error: LinkageError) {
                    // A LinkageError is stored as it is.
                    Linkage.keep(1, null, error)
                }
            // Returns the stored handle, or rethrows the stored error.
            return linked.get() as MethodHandle
        }

        /**
         * (Lookup, String, MethodType, Object[]) returning CallSite, the signature findStatic
         * looks for.
         */
        private fun bootstrapType(): MethodType =
            MethodType.methodType(
                CallSite::class.java,
                arrayOf<Class<*>>(
                    MethodHandles.Lookup::class.java,
                    String::class.java,
                    MethodType::class.java,
                    Array<Any>::class.java,
                ),
            )

        /**
         * (Object, int) returning int: the value and the starting index in, the matched label
         * index out.
         */
        private fun switchType(): MethodType =
            MethodType.methodType(Int::class.java, arrayOf<Class<*>>(Any::class.java, Int::class.java))
    }
}
