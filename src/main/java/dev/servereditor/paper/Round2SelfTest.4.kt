package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Selection
import dev.servereditor.graph.IssueCode
import org.bukkit.event.EventPriority
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerMoveEvent
import java.io.File

/**
 * Round 2 of the self-test, run against simulated players.
 */
class Round2SelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
    private val tester: PlayerValue,
    private val scriptsDir: File,
    private val said: MutableList<String>,
) {

    // Counts the cancels that reach the handle.
    private class Probe : EventHandle() {
        var cancels = 0
        override fun onCancel() { cancels++ }
    }

    // A script using every round 2 trigger.
    private val allTriggersScript =
        """{"format":1,"id":"r2-triggers","version":1,"triggers":[
            {"id":"a","type":"block_break","entry":"l"},
            {"id":"b","type":"block_place","entry":"l"},
            {"id":"c","type":"entity_click","entry":"l"},
            {"id":"d","type":"player_hits_player","entry":"l","inputs":{"region":{"literal":"spawn"}}},
            {"id":"e","type":"player_steps_on","entry":"l"},
            {"id":"f","type":"player_enters_region","inputs":{"region":{"literal":"spawn"}},"entry":"l"},
            {"id":"g","type":"player_leaves_region","inputs":{"region":{"literal":"spawn"}},"entry":"l"}],
            "blocks":[{"id":"l","type":"log_console","inputs":{"message":{"literal":"r2"}}}]}"""

    private fun scriptLoad() {
        write("r2-needs-region", """{"format":1,"id":"r2-needs-region","version":1,
            "triggers":[{"id":"t","type":"player_enters_region","inputs":{"region":{"literal":"nowhere-yet"}},"entry":"b"}],
            "blocks":[{"id":"b","type":"log_console","inputs":{"message":{"literal":"hi"}}}]}""")
        write("r2-too-late", """{"format":1,"id":"r2-too-late","version":1,
            "triggers":[{"id":"t","type":"block_break","entry":"w"}],
            "blocks":[{"id":"w","type":"wait","inputs":{"seconds":{"literal":1}},"next":"c"},{"id":"c","type":"cancel_event"}]}""")
        write("r2-wrong-trigger", """{"format":1,"id":"r2-wrong-trigger","version":1,
            "triggers":[{"id":"t","type":"player_join","entry":"c"}],
            "blocks":[{"id":"c","type":"cancel_event"}]}""")
        val loaded = reload().associateBy { it.id }

        t.check("load: a region that does not exist refuses the script at load, naming the region and how to make it") {
            val result = loaded["r2-needs-region"] ?: return@check "missing"
            val issue = result.issues.singleOrNull() ?: return@check result.issues.toString()
            t.detail(issue.message)
            all(
                expect(issue.code to (issue.blockId to issue.input), IssueCode.UNKNOWN_REGION to ("t" to "region")),
                expect(result.ok, false),
                if ("/servereditor wand" in issue.message && "/servereditor region save nowhere-yet" in issue.message) null
                else issue.message,
                expect(plugin.scripts.current("r2-needs-region"), null)
            )
        }

        t.check("load: saving the region says which scripts were waiting, and a reload then loads them") {
            val waiting = plugin.waitingForRegion("nowhere-yet")
            val (tester2, out) = capture()
            plugin.regions.save(tester2, Selection().apply {
                set(1, Selection.Corner(getWorld().name, 0, 0, 0))
                set(2, Selection.Corner(getWorld().name, 1, 1, 1))
            }, "nowhere-yet")
            val again = reload().single { it.id == "r2-needs-region" }
            t.detail(out.joinToString(" | "))
            all(
                expect(waiting, listOf("r2-needs-region")),
                if (out.any { "r2-needs-region was waiting for it. Run /servereditor reload" in it }) null
                else out.toString(),
                expect(again.ok to plugin.scripts.current("r2-needs-region")?.version, true to 1)
            )
        }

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
        java.io.File(scriptsDir, "r2-needs-region.json").delete()
        java.io.File(scriptsDir, "r2-too-late.json").delete()
        java.io.File(scriptsDir, "r2-wrong-trigger.json").delete()
        plugin.regionBook.delete("nowhere-yet")
        reload()
        listeners()
    }

    private fun listeners() {
        // Every event the trigger listeners own, by round 2 type.
        val listenedEvents = mapOf(
            "block_break" to BlockBreakEvent.getHandlerList(),
            "block_place" to BlockPlaceEvent.getHandlerList(),
            "entity_click" to PlayerInteractEntityEvent.getHandlerList(),
            "player_hits_player" to EntityDamageByEntityEvent.getHandlerList(),
            "player_steps_on" to PlayerMoveEvent.getHandlerList())
        val before = listenedEvents.mapValues { triggerListeners(it.value).size }

        t.check("triggers: a script using all seven round 2 triggers loads") {
            write("r2-triggers", allTriggersScript)
            val loaded = reload().single { it.id == "r2-triggers" }
            if (loaded.ok && loaded.issues.isEmpty()) null else loaded.issues.toString()
        }

        t.check("triggers: one listener per event, at HIGH, skipping events someone already canceled, however many scripts use it") {
            val after = listenedEvents.mapValues { triggerListeners(it.value).size }
            t.detail("trigger listeners before $before, after $after")
            all(
                expect(before, mapOf("block_break" to 1, "block_place" to 0, "entity_click" to 0,
                    "player_hits_player" to 1, "player_steps_on" to 1)),
                *listenedEvents.map { (type, list) ->
                    val ours = triggerListeners(list)
                    when {
                        ours.size != 1 -> "$type: ${ours.size} listeners"
                        ours.single().priority != EventPriority.HIGH || !ours.single().isIgnoringCancelled ->
                            "$type: ${ours.single().priority}, ignoring canceled ${ours.single().isIgnoringCancelled}"
                        else -> null
                    }
                }.toTypedArray()
            )
        }

        t.check("triggers: the region triggers have no Bukkit listener of their own (the region tracker drives them), and the listeners go with the script") {
            java.io.File(scriptsDir, "r2-triggers.json").delete()
            reload()
            all(
                expect(TRIGGERS.containsKey("player_enters_region") || TRIGGERS.containsKey("player_leaves_region"), false),
                expect(REGION_TRIGGERS, setOf("player_enters_region", "player_leaves_region")),
                expect(listenedEvents.mapValues { triggerListeners(it.value).size },
                    mapOf("block_break" to 1, "block_place" to 0, "entity_click" to 0,
                        "player_hits_player" to 1, "player_steps_on" to 1))
            )
        }
        events()
    }

    private fun events() {
        val p = plugin
        getPlatform().fakePlayers.clear()
        val t0 = tester
        val t1 = fake(1, "victim1")

        t.check("pvp: a hit inside the spawn region is canceled and the attacker is told; the same hit outside is left alone") {
            val pm = getPlatform()
            pm.fakePlayers[t0.uuid] = LocationValue(getWorld().name, 500.0, 65.0, 500.0)
            pm.fakePlayers[t1.uuid] = LocationValue(getWorld().name, 1.0, 65.0, 1.0)      // inside spawn
            said.clear()
            val inside = Probe()
            val firedIn = p.dispatch("player_hits_player", hitFired(t0, t1, getWorld().name, false, inside))
            val messagesIn = said()
            pm.fakePlayers[t1.uuid] = LocationValue(getWorld().name, 300.0, 65.0, 300.0)   // outside
            val outside = Probe()
            p.dispatch("player_hits_player", hitFired(t0, t1, getWorld().name, false, outside))
            t.detail(messagesIn.toString())
            all(
                expect(firedIn.size, 1),
                expect(inside.cancels to inside.canceled, 1 to true),
                expect(messagesIn, listOf("✘ No fighting at spawn, victim1 is safe here.")),
                expect(outside.cancels, 0),
                expect(said(), emptyList<String>())     // the hit outside tells no one
            )
        }

        // Reset the simulated players for later sections.
        getPlatform().fakePlayers.clear()
        autoPickup()
    }
}
