package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ErrorCode
import dev.servereditor.engine.ErrorRecord
import dev.servereditor.engine.Limits
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.graph.Severity
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import org.bukkit.Location
import org.bukkit.Material

class SelfTest private constructor(
    private val plugin: ServerEditorPlugin,
    private val phase: Int,
    private val out: File,
    private val smokeDir: File,
    private val registryLoads: Boolean,
    private val docsDir: File?,
    private val updateRegistries: Boolean,
) : SelfTestHooks {

    private var detail: String = ""

    /**
     * With a drop limit of five, the barrel blast drops five items and records a single
     * DROP_LIMIT warning.
     */
    private fun explosionsAllowedCheck(limits: Limits, smoke: String, recordsBefore: Int, contents: List<Material>, spot: Location): String {
        val owner = this
        explosionsPlaceBarrel(owner, contents)
        owner.plugin.engine.limits = limits.copy(drop_limit = 5, explosion_limit = 1)
        val run = try {
            owner.fire(smoke, "t_break").first
        } finally {
            owner.plugin.engine.limits = limits
        }

        val made = owner.records().drop(recordsBefore)
        val drops = explosionsItems(owner, spot).size
        owner.detail = "$drops drops allowed; " +
            made.joinToString { "${it.code} ×${it.count}" }
        return all(
            owner.expect(run.status, RunStatus.DONE),
            owner.expect(drops, 5),
            owner.expect(made.map { it.code }, listOf(ErrorCode.DROP_LIMIT)),
            owner.expect(made.single().severity, Severity.WARNING),
            owner.expect(owner.plugin.engine.isDisabled(smoke), false), // a warning, not a hard stop
        )
    }

    /** The shell explodes where it landed, on the ground, without changing any block. */
    private fun bazookaBlocksCheck(cow: ProjectileTracker.Flight, explosions: List<Pair<LocationValue, *>>, before: List<Material>, landings: List<Triple<ProjectileTracker.Flight, Location, String>>): String {
        val owner = this
        val l = bazookaBlocksLanding(landings, cow) ?: return "no landing"
        val boom = explosions.singleOrNull() ?: return "expected one explosion, got $explosions"
        val changed = owner.snapshot().zip(before).count { (a, b) -> a != b }
        owner.detail = "explosion at ${boom.first.x.toInt()}, ${boom.first.y.toInt()}, ${boom.first.z.toInt()}; " +
            "$changed blocks changed"
        return all(
            owner.expect(boom.second, true),
            if (l.second.distance(Location(owner.world, boom.first.x, boom.first.y, boom.first.z)) < 0.01) null
            else "explosion is not where it landed",
            if (boom.first.y < -55.0) null else "exploded in the air (y ${boom.first.y}), so this proves nothing about blocks",
            owner.expect(changed, 0),
        )
    }

    /**
     * Blowing up a full barrel breaks it and drops all of its contents, each dropped item is
     * counted in the tick's drop tally, and nothing is recorded as an error.
     */
    private fun explosionsCheck(limits: Limits, smoke: String, contents: List<Material>, recordsBefore: Int, spot: Location): String {
        val owner = this
        explosionsPlaceBarrel(owner, contents)
        owner.plugin.engine.limits = limits.copy(
            explosion_block_limit = 2, explosion_item_limit = 2, explosion_barrel_limit = 2,
        )
        val run = try {
            owner.fire(smoke, "t_break").first
        } finally {
            owner.plugin.engine.limits = limits
        }

        val drops = explosionsItems(owner, spot)
        val tally = owner.plugin.engine.entities.dropsThisTick
        owner.detail = "${drops.size} item entities, ${drops.map { it.itemStack.type }.distinct().size} " +
            "kinds; the barrel is ${owner.world.getBlockAt(200, -60, 200).type}"
        return all(
            owner.expect(run.status, RunStatus.DONE),
            owner.expect(owner.world.getBlockAt(200, -60, 200).type, Material.AIR), // the block still went
            if (drops.size >= contents.size) null else "only ${drops.size} items dropped, the barrel alone holds ${contents.size}",
            owner.expect(tally, drops.size),
            owner.expect(owner.records().size, recordsBefore),
            owner.expect(owner.plugin.engine.isDisabled(smoke), false),
            owner.expect(owner.plugin.engine.entities.alive(smoke) to owner.plugin.engine.entities.total, 0 to 0),
        )
    }

    /** Runs once the waiting run has resumed: checks what it saw, then lets the joiner quit. */
    private fun playersCheck(loads: Ref.IntRef, waiting: Ref.ObjectRef<Run?>, said: List<String>, waited: Int) {
        val owner = this
        check("players: the waiting run resumed and saw the write made during the load") {
            owner.detail = "resumed ${waited + 1} ticks after the load was let go"
            all(
                owner.expect(waiting.element?.status, RunStatus.DONE),
                owner.expect(playersJoinerSaid(said), listOf("● Coins: 11")),
            )
        }
        loads.element = owner.plugin.saved.loadsStarted

        owner.plugin.playerQuit(JOINER.uuid)
    }

    companion object {
        val extensions = CopyOnWriteArrayList<(SelfTestHooks) -> Unit>()

        val TESTER: PlayerValue = PlayerValue(UUID(0L, 1L), "Tester")

        private val JOINER: PlayerValue = PlayerValue(UUID(0L, 2L), "Joiner")

        /** Schedules the self-test phase named by the `servereditor.selftest` property, if it is set. */
        fun startIfRequested(plugin: ServerEditorPlugin) {
            val phase = System.getProperty("servereditor.selftest")?.toIntOrNull() ?: return
            val test = SelfTest(
                plugin,
                phase,
                File(System.getProperty("servereditor.selftest.out")),
                File(System.getProperty("servereditor.selftest.smoke")),
                System.getProperty("servereditor.selftest.registry") == "load",
                System.getProperty("servereditor.selftest.docs")?.let { File(it) },
                System.getProperty("servereditor.selftest.registries.update") == "true",
            )
            plugin.logger.info("Self-test phase $phase will run once the server has started")
            plugin.server.scheduler.runTask(plugin, Runnable { test.run() })
        }
    }
}
