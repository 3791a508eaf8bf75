package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ErrorCode
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RunStatus
import dev.servereditor.graph.Issue
import dev.servereditor.graph.IssueCode
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.inventory.ItemStack
import java.io.File
import java.util.UUID

class SelfTest(private val plugin: ServerEditorPlugin) : SelfTestHooks {
    private var detail: String = ""
    private val scriptsDir: File = File(plugin.dataFolder, "scripts")
    private val bazooka: File = File(scriptsDir, "cow-bazooka.json")

    private fun bazookaBlocks() {
        // keep the test plot loaded while projectiles fly over it
        for (cx in -2..2) for (cz in -1..1) world.setChunkForceLoaded(cx, cz, true)
        val explosions = mutableListOf<Location>().also { plugin.platform.explosions = it }
        val landings = mutableListOf<Triple<ProjectileTracker.Flight, Location, String>>()
        plugin.tracker.observer = { f, at, why -> landings += Triple(f, at, why) }
        val items = plugin.platform.capturedItems.getOrPut(TESTER.uuid) { mutableListOf() }
        val bars = plugin.platform.capturedActionBars.getOrPut(TESTER.uuid) { mutableListOf() }

        // the action bars sent since the last call
        fun bars(): List<String> = bars.toList().also { bars.clear() }

        fun where(l: Location): String = "${l.blockX} ${l.blockY} ${l.blockZ}"

        check("bazooka: /bazooka gives a paper named Cow Bazooka, with its hidden tag") {
            val run = command("bazooka")
            val stack = items.singleOrNull() ?: return@check "expected one item, got $items"
            val meta = stack.itemMeta
            detail = "${stack.type} '${meta.displayName()?.let { plain(it) }}', lore ${meta.lore()?.map { plain(it) }}, tag ${itemTag(stack)}"
            all(
                expect(run.status, RunStatus.DONE),
                expect(stack.type to stack.amount, Material.PAPER to 1),
                expect(meta.displayName()?.let { plain(it) }, "Cow Bazooka"),
                expect(itemTag(stack), "cow_bazooka"),
            )
        }
        check("bazooka: the click trigger knows the item by its tag, also after renaming") {
            val sub = plugin.router.subscribers("player_interact").single { it.script.id == "cow-bazooka" }
            val made = items.single()
            val renamed = made.clone().apply { editMeta { it.displayName(Component.text("My boomstick")) } }
            all(
                expect(holdingMatches(sub.filters, made), true),
                expect(holdingMatches(sub.filters, renamed), true),
                expect(holdingMatches(sub.filters, ItemStack(Material.PAPER)), false),
                expect(holdingMatches(sub.filters, null), false),
            )
        }
        val before = snapshot()
        var cow: ProjectileTracker.Flight? = null
        check("launch: a cow launched from a fixed origin spawns") {
            fire("smoke-launch", "t_cow")
            cow = plugin.tracker.inFlight.lastOrNull()
            val e = cow?.entity
            detail = "${e?.type} at ${e?.location?.let { where(it) }}"
            all(
                expect(e?.type, EntityType.COW),
                expect(e?.isValid, true),
                expect(plugin.engine.pendingDeferred("smoke-launch"), 1),
            )
        }
        after(100L) {
            check("launch: on_land fires within the flight-time limit (10 s)") {
                val l = landings.firstOrNull { it.first === cow } ?: return@check "no landing"
                detail = "landed after ${l.first.ticks} ticks (${l.third}) at ${where(l.second)}"
                expect(l.third, "block")
            }
            check("launch: the explosion happens and breaks no blocks") {
                if (landings.none { it.first === cow }) return@check "no landing"
                all(
                    expect(explosions.size, 1),
                    expect(snapshot(), before),
                )
            }
            check("launch: the cow is gone afterward") {
                val e = cow?.entity ?: return@check "no cow"
                all(
                    expect(e.isValid, false),
                    expect(Bukkit.getEntity(e.uniqueId), null),
                    expect(plugin.engine.pendingDeferred("smoke-launch"), 0),
                )
            }
            check("cooldown: the first shot fires, a second one within 3 s hits If still on cooldown (Reloading... {remaining_seconds}s)") {
                val first = fire("cow-bazooka", "t_click").first
                val afterFirst = bars()
                val second = fire("cow-bazooka", "t_click").first
                val afterSecond = bars()
                detail = afterSecond.joinToString()
                all(
                    expect(first.status to afterFirst, RunStatus.DONE to emptyList<String>()),
                    expect(second.status, RunStatus.DONE),
                    expect(afterSecond, listOf("Reloading... 3s")),
                )
            }
        }
        after(50L) {
            check("cooldown: 2.5 s later it is still cooling down, 1 s left") {
                fire("cow-bazooka", "t_click")
                expect(bars(), listOf("Reloading... 1s"))
            }
        }
        after(12L) {
            check("cooldown: after 3 s the next shot fires and starts a new cooldown") {
                val run = fire("cow-bazooka", "t_click").first
                val ready = bars()
                fire("cow-bazooka", "t_click")
                all(
                    expect(run.status, RunStatus.DONE),
                    expect(ready, emptyList<String>()),
                    expect(bars(), listOf("Reloading... 3s")),
                )
            }
            fire("smoke-launch", "t_snow")
            fire("smoke-launch", "t_float")
        }
        after(60L) {
            check("launch: a snowball (a real projectile) triggers on_land on its hit event") {
                val l = landings.firstOrNull { it.first.entity.type == EntityType.SNOWBALL }
                    ?: return@check "no snowball landed"
                detail = "landed after ${l.first.ticks} ticks (${l.third}) at ${where(l.second)}"
                all(
                    expect(global("launch_snow_landed"), NumberValue(1.0)),
                    expect(l.third, "block"),
                )
            }
            check("launch: a cow still flying at its max flight time (1 s) lands by timeout") {
                val l = landings.lastOrNull { it.first.entity.type == EntityType.COW }
                    ?: return@check "no cow landed"
                detail = "landed after ${l.first.ticks} ticks (${l.third})"
                all(
                    expect(global("launch_float_landed"), NumberValue(1.0)),
                    expect(l.third to l.first.ticks, "timeout" to 20L),
                )
            }
            check("launch: the in-flight cap refuses launches past deferred-runs-per-script") {
                val limits = plugin.engine.limits
                val errors = plugin.engine.errors.records().size
                plugin.engine.limits = limits.copy(deferredRunsPerScript = 2)
                try {
                    repeat(3) { fire("smoke-launch", "t_float") }
                } finally {
                    plugin.engine.limits = limits
                }
                val inFlight = plugin.tracker.inFlight.count { it.landing.run.script.id == "smoke-launch" }
                val newErrors = plugin.engine.errors.records().drop(errors)
                detail = newErrors.joinToString { "${it.code} at ${it.blockId}" }
                all(
                    expect(inFlight, 2),
                    expect(plugin.engine.pendingDeferred("smoke-launch"), 2),
                    expect(newErrors.map { it.code to it.blockId }, listOf(ErrorCode.DEFERRED_LIMIT to "f_launch")),
                )
            }
        }
        after(40L) {
            check("launch: capped launches land, nothing left in flight") {
                expect(
                    plugin.tracker.inFlight.size to plugin.engine.pendingDeferred("smoke-launch"),
                    0 to 0,
                )
            }
            check("command: a name the server or another script already has fails to load") {
                val clash = File(scriptsDir, "smoke-clash.json")
                clash.writeText(
                    "{\"format\":1,\"id\":\"smoke-clash\",\"version\":1,\"triggers\":[\n                       {\"id\":\"t_give\",\"type\":\"command\",\"inputs\":{\"name\":{\"literal\":\"give\"}}},\n                       {\"id\":\"t_bazooka\",\"type\":\"command\",\"inputs\":{\"name\":{\"literal\":\"bazooka\"}}}]}"
                )
                val r = try {
                    reload().single { it.id == "smoke-clash" }
                } finally {
                    clash.delete()
                    reload()
                }
                detail = r.issues.joinToString(" | ") { "${it.blockId}: ${it.message}" }
                all(
                    expect(r.ok to r.current, false to null),
                    expect(
                        r.issues.map { it.code to it.blockId },
                        listOf(IssueCode.COMMAND_CONFLICT to "t_give", IssueCode.COMMAND_CONFLICT to "t_bazooka"),
                    ),
                    if ("script 'cow-bazooka'" in r.issues.last().message) null else "should name cow-bazooka",
                    expect(plugin.scripts.commands()["bazooka"], "cow-bazooka"),
                )
            }
            check("command: a name written with its slash is refused by the definition's pattern, not a conflict") {
                val slash = File(scriptsDir, "smoke-slash.json")
                slash.writeText(
                    "{\"format\":1,\"id\":\"smoke-slash\",\"version\":1,\"triggers\":[{\"id\":\"t_slash\",\"type\":\"command\",\"inputs\":{\"name\":{\"literal\":\"/bazooka\"}}}]}"
                )
                val r = try {
                    reload().single { it.id == "smoke-slash" }
                } finally {
                    slash.delete()
                    reload()
                }
                detail = r.issues.joinToString(" | ") { "${it.code} ${it.blockId}: ${it.message}" }
                all(
                    expect(r.ok to r.current, false to null),
                    expect(
                        r.issues.map { Triple(it.code, it.blockId, it.message) },
                        listOf(Triple(IssueCode.INVALID_LITERAL, "t_slash", "command '/bazooka' may only use a-z 0-9 _ -")),
                    ),
                )
            }
            check("reload: /servereditor reload applies an edited cow-bazooka within the same server tick (Phase 0 gate: under 3 s)") {
                bazooka.writeText(bazooka.readText().replace("Right-click to launch a cow", "Right-click to launch a cow!"))
                val tick = Bukkit.getCurrentTick()
                val t = System.nanoTime()
                val (results) = plugin.reloadScripts(Bukkit.getConsoleSender())
                val took = (System.nanoTime() - t) / 1E06
                val ticks = Bukkit.getCurrentTick() - tick
                val r = results.single { it.id == "cow-bazooka" }
                detail = "applied v${r.current?.version} in $ticks ticks (${ms(took)} on this machine, for information; all ${results.size} scripts checked)"
                all(
                    expect(r.ok to r.changed, true to true),
                    expect(plugin.scripts.current("cow-bazooka")?.version, r.current?.version),
                    if (ticks == 0) null else "took $ticks ticks",
                )
            }
            check("reload: a cow-bazooka saved with CRLF line endings loads") {
                bazooka.writeText(bazooka.readText().replace("\r\n", "\n").replace("\n", "\r\n"))
                val (results) = plugin.reloadScripts(Bukkit.getConsoleSender())
                val r = results.single { it.id == "cow-bazooka" }
                detail = "v${r.current?.version}, ${r.issues.size} issues"
                all(
                    expect(r.ok to r.issues, true to emptyList<Issue>()),
                    expect(plugin.scripts.current("cow-bazooka")?.script?.triggers?.size, 2),
                )
            }
            plugin.platform.explosions = null
            plugin.tracker.observer = null
        }
        after(1L) { sandbox() }
    }

    companion object {
        private val TESTER: PlayerValue = PlayerValue(UUID(0L, 1L), "SelfTest")
    }
}
