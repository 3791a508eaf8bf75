package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.Limits
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Region
import dev.servereditor.engine.Run
import dev.servereditor.engine.StoredValue
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Barrel
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemStack
import org.bukkit.permissions.PermissibleBase
import org.bukkit.permissions.ServerOperator

class SelfTest(private val plugin: ServerEditorPlugin, private val out: File, private val smokeDir: File, private val registryLoads: Boolean, private val docsDir: File?) : SelfTestHooks {

    private val lines = mutableListOf<String>()
    private var detail = ""
    private val waiter: File
    private val steps = ArrayDeque<Pair<Long, () -> Unit>>()
    private var extensionsRan = false

    // --- phase 2 — after the restart --------------------------------------------------------

    private fun phase2Checks() {
        check("restart: scripts load again") {
            expect(plugin.scripts.loaded.map { it.id }.sorted(),
                (listOf("cow-bazooka", "smoke-budget", "smoke-cleanup", "smoke-click-counter", "smoke-commands",
                    "smoke-daily-reward", "smoke-explosion", "smoke-kill-counter", "smoke-launch", "smoke-loop-if",
                    "smoke-players") +
                    (if (registryLoads) listOf("smoke-registry") else emptyList()) +
                    listOf("smoke-tick", "smoke-timer", "smoke-wait", "smoke-auto-pickup", "smoke-parkour",
                        "smoke-pvp-spawn", "smoke-round-timer", "smoke-coin-shop")).sorted())
        }
        check("restart: version numbers kept (click-counter v3, wait v3)") {
            expect(version("smoke-click-counter") to version("smoke-wait"), 3 to 3)
        }
        check("restart: clean shutdown fired If interrupted for the waiting run") { expect(interrupts(), 3.0) }
        check("restart: the next edit is v4, never a reused number") {
            waiter.writeText(waiter.readText().replace("Wait v3: resumed", "Wait v4: resumed"))
            reload()
            expect(version("smoke-wait"), 4)
        }
        check("restart: click counter carries on at 7") {
            expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(7)))
        }
        check("restart: offline player's value kept") {
            expect(stored(OFFLINE.uuid, "clicks"), StoredValue("number", "1"))
        }
        check("restart: the joined, quit and rejoined player kept every value") {
            expect(stored(JOINER.uuid, "coins") to stored(JOINER.uuid, "bonus"),
                StoredValue("number", "11") to StoredValue("number", "5"))
        }
        check("restart: the 500 canceled runs' If interrupted all ran, once") {
            expect(global("cleanup_done"), NumberValue(500.0))
        }
    }

    private fun roundTwoRegions() {
        val w = world.name
        plugin.regionBook.save(Region.of("spawn", w, -20, -64, -20, 20, 319, 20))
        plugin.regionBook.save(Region.of("void", w, 1000, -64, 1000, 1010, -60, 1010))
        plugin.regionBook.save(Region.of("arena", w, 500, -64, 500, 540, 319, 540))
    }

    // --- run and scheduling -----------------------------------------------------------------

    private fun run() {
        val docs = docsDir ?: smokeDir.parentFile.parentFile
        guarded {
            when (phase) {
                1 -> {
                    NoIntegrationSelfTest(plugin, this, docs).run()
                    MessagesSelfTest(this).run()
                    phase1()
                }
                3 -> IntegrationSelfTest(plugin, this, docs).run()
                else -> phase2()
            }
        }
        next()
    }

    /** Runs one stage; a crash is recorded as a failure and drops the queued steps. */
    private fun guarded(body: () -> Unit) {
        try {
            body()
        } catch (e: Throwable) {
            lines += "FAIL\tself-test phase $phase crashed\t$e"
            steps.clear()
        }
    }

    /** Runs the queued steps one at a time; once the phase's own steps are done, the extra suites
     *  and registered extensions get their turn, then the results are written. */
    private fun next() {
        if (steps.isEmpty() && !extensionsRan && phase == 3) {
            extensionsRan = true
        }
        if (steps.isEmpty() && !extensionsRan) {
            extensionsRan = true
            val others = {
                extensions.forEach { ext -> guarded { ext(this) } }
            }
            val docs = docsDir ?: smokeDir.parentFile.parentFile
            guarded {
                BlocksSelfTest(plugin, this).run {
                    guarded {
                        Round2SelfTest(plugin, this).run {
                            guarded {
                                GuiSelfTest(plugin, this).run {
                                    guarded {
                                        RoundThreeSelfTest(plugin, this, docs).run(others)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (steps.isEmpty()) {
                others()
            }
        }
        val pair = steps.removeFirstOrNull()
        if (pair == null) {
            finish()
            return
        }
        val (ticks, body) = pair
        plugin.server.scheduler.runTaskLater(plugin, Runnable {
            guarded(body)
            next()
        }, ticks)
    }

    private fun finish() {
        out.parentFile.mkdirs()
        out.writeText((lines + "DONE").joinToString("\n", postfix = "\n"))
        Bukkit.shutdown()
    }

    /** One poll of whenReady: checks again a tick later until ready or until max ticks went by. */
    internal fun whenReadyPoll(ready: () -> Boolean, waited: AtomicReference<Int?>, max: Int, body: (Int) -> Unit) {
        if (!ready() && waited.get()!! < max) {
            waited.set(waited.get()!! + 1)
            steps.addFirst(1L to SelfTestWhenReadyPollClosure(ready, waited, max, body, this))
            return
        }
        body(waited.get()!!)
    }

    // --- helpers for the scripted checks ----------------------------------------------------

    /** Collects every character of the component tree with the style it ends up shown in. */
    private fun styledCharsWalk(out: MutableList<Pair<Char, Style>>, node: Component, parent: Style) {
        val style = node.style().merge(parent, Style.Merge.Strategy.IF_ABSENT_ON_TARGET)
        if (node is TextComponent) {
            node.content().forEach { out += it to style }
        }
        node.children().forEach { styledCharsWalk(out, it, style) }
    }

    private fun formattingRun(problems: MutableList<String>, n: AtomicReference<Int?>, mm: MiniMessage, label: String,
                              minimessage: String, expectedMm: String, plainExpected: String?) {
        if (minimessage != expectedMm) {
            problems += "$label: got '$minimessage', expected '$expectedMm'"
        }
        if (plainExpected != null) {
            n.set(n.get()!! + 1)
            val shown = plain(mm.deserialize(minimessage))
            if (shown != plainExpected) {
                problems += "$label: shows '$shown', expected '$plainExpected'"
            }
        }
    }

    private fun waitsEdit(original: String, n: Int) {
        waiter.writeText(original.replace("Wait: resumed", "Wait v$n: resumed"))
    }

    /** Takes the bars shown so far and empties the list. */
    private fun bazookaBars(bars: MutableList<String>): List<String> = bars.toList().also { bars.clear() }

    private fun bazookaLanding(landings: List<Triple<ProjectileTracker.Flight, Location, String>>,
                               f: ProjectileTracker.Flight?): Triple<ProjectileTracker.Flight, Location, String>? =
        landings.firstOrNull { it.first === f }

    private fun bazookaWhere(l: Location): String = "${l.blockX}, ${l.blockY}, ${l.blockZ}"

    private fun spawnCapsAlive(launches: String): Int = plugin.engine.entities.alive(launches)

    /** Fires the launch script under changed limits and returns the errors it raised. */
    private fun spawnCapsCapped(launches: String, change: (Limits) -> Limits, launch: Int): List<String> {
        val limits = plugin.engine.limits
        val before = records().size
        plugin.engine.limits = change(limits)
        try {
            repeat(launch) {
                fire(launches, "t_float")
            }
        } finally {
            plugin.engine.limits = limits
        }
        return records().drop(before).map { "${it.code} at ${it.blockId}: ${it.message}" }
    }

    private fun explosionsPlaceBarrel(contents: List<Material>) {
        val block = world.getBlockAt(200, -60, 200)
        block.type = Material.BARREL
        (block.state as Barrel).inventory.apply {
            contents.forEachIndexed { i, m -> setItem(i, ItemStack(m)) }
        }
    }

    private fun explosionsItems(spot: Location): List<Item> =
        world.getNearbyEntities(spot, 12.0, 12.0, 12.0).filterIsInstance<Item>()

    private fun explosionsClearItems(spot: Location) {
        explosionsItems(spot).forEach { it.remove() }
    }

    /** Takes what the joiner was told so far and empties the list. */
    private fun playersJoinerSaid(said: MutableList<String>): List<String> = said.toList().also { said.clear() }

    private fun commandsWho(op: Boolean): PermissibleBase = PermissibleBase(object : ServerOperator {
        override fun isOp(): Boolean = op

        override fun setOp(value: Boolean) {}
    })

    /** Types a command as the tester; returns the runs, the replies and whether the command was taken. */
    private fun commandsType(name: String, perm: PermissibleBase): Triple<List<Run>, List<String>, Boolean> {
        val replies = ArrayList<String>()
        var taken = false
        val fired = commandFired("/$name", TESTER, world.name, perm, { replies += plain(it) }) {
            taken = true
        }!!
        return Triple(plugin.dispatch("command", fired), replies, taken)
    }

    private fun bazookaLandedCheck(cow: AtomicReference<ProjectileTracker.Flight?>,
                                   landings: List<Triple<ProjectileTracker.Flight, Location, String>>): String {
        val l = bazookaLanding(landings, cow.get()) ?: return "did not land within 100 ticks"
        detail = "landed after ${l.first.ticks} ticks (${l.third}) at ${bazookaWhere(l.second)}"
        return all(
            expect(global("launch_cow_landed"), NumberValue(1.0)),
            if (l.first.ticks < 200L) null else "took ${l.first.ticks} ticks",
            if (l.third != "timeout") null else "landed by timeout, not on the ground",
            expect((global("launch_cow_at", "location") as LocationValue?)?.world, world.name))
    }

    companion object {
        private val extensions = CopyOnWriteArrayList<(SelfTestHooks) -> Unit>()
        private val TESTER: PlayerValue
        private val OFFLINE: PlayerValue
        private val JOINER: PlayerValue
    }
}
