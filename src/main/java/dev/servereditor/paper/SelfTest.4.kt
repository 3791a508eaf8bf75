package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RtValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.escapeMiniMessage
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.TypeRef
import org.bukkit.Bukkit
import org.bukkit.Material
import java.io.File
import java.util.Locale

class SelfTest(
  private val plugin: ServerEditorPlugin,
  private val registryLoads: Boolean,
  private var detail: String,
  private val sent: MutableList<String>,
  private val counter: File,
  private val waiter: File,
) : SelfTestHooks {

  // 1. Placeholder escaping -----------------------------------------------
  private fun phase1Edits() {
    check("placeholders: inserted values are escaped for MiniMessage") {
      plugin.platform.sendMessage(TESTER, "<gray>${escapeMiniMessage("<red>a\\b</red>")}")
      expect(sent.toList().also { sent.clear() }, listOf("<red>a\\b</red>"))
    }

    formattingChecks()
    registryChecks()

    // 2. A broken edit is caught, not run. The brace closing the first object
    //    after "blocks" is dropped to break the JSON.
    val original = counter.readText()
    val brace = original.indexOf("    },", original.indexOf("\"blocks\"")) + 4
    counter.writeText(original.removeRange(brace, brace + 1))
    check("broken JSON: refused with line and column, v1 keeps running") {
      val r = reload().single { it.id == "smoke-click-counter" }
      detail = plain(Messages.loadFailure(r, false))
      all(
        expect(r.ok, false),
        expect(r.issues.map { it.code }, listOf(IssueCode.PARSE_ERROR)),
        if (r.issues.first().message.contains(Regex("^line \\d+, col \\d+: "))) null
        else "no line/column: ${r.issues.first().message}",
        expect(r.current?.version, 1),
        expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(4))),
      )
    }

    // 3. An edit is a new version; restoring it is too.
    counter.writeText(original.replace("Clicks:", "Total clicks:"))
    check("edit: changed text loads as v2 and runs") {
      val r = reload().single { it.id == "smoke-click-counter" }
      all(
        expect(r.ok to r.current?.version, true to 2),
        expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(5, "Total clicks"))),
      )
    }
    counter.writeText(original)
    check("edit: restoring the text loads v3") {
      val r = reload().single { it.id == "smoke-click-counter" }
      all(
        expect(r.ok to r.current?.version, true to 3),
        expect(fire("smoke-click-counter", "t_click").second, listOf(clicks(6))),
      )
    }

    // 4. Errors view: newest first, load failures grouped, nothing clipped.
    check("errors view: load failures grouped, runtime errors newest first") {
      val sender = Bukkit.getConsoleSender()
      plugin.errorLines(true).forEach(sender::sendMessage)

      val view = plugin.errorLines(false).map(::plain)
      detail = view.joinToString(" | ")
      val loop = view.indexOfFirst { it.startsWith("✘ smoke-budget v1 · f_loop: ") }
      val budget = view.indexOfFirst { it.startsWith("✘ smoke-budget v1 · n_") }

      all(
        if (budget in 0 until loop) null else "INSTRUCTION_LIMIT (newer) should come before LOOP_LIMIT",
        if (registryLoads) {
          expect(view.contains("Did not load"), false)
        } else {
          val runtime = view.indexOf("While running")
          val loads = view.indexOf("Did not load")
          expect((loads in 0 until runtime) && view.any { it.startsWith("✘ smoke-registry.json: ") }, true)
        },
        if (view.all { it.length <= 57 }) null else "a line is longer than chat width",
      )
    }

    waits()
  }

  // 5. Waits --------------------------------------------------------------
  private fun waits() {
    val original = waiter.readText()
    var run: Run? = null

    check("wait: run pauses with its locals; /servereditor runs lists it") {
      val (r, said) = fire("smoke-wait", "t_short")
      run = r
      val runs = Messages.runs(
        plugin.engine.live(),
        plugin.engine.now,
        ::version,
        limits = plugin.engine.limits,
      ).map(::plain)
      detail = runs.joinToString(" | ")
      all(
        expect(r.status, RunStatus.PAUSED),
        expect(said, listOf("● Wait: start, n = 41")),
        expect(
          runs.getOrNull(1),
          "• smoke-wait v1 · 1 paused · 1/${plugin.engine.limits.liveRunsPerScript}",
        ),
      )
    }

    after(20) {
      check("wait: resumes 0.5 s later with its locals intact") {
        all(
          expect(run?.status, RunStatus.DONE),
          expect(drain(), listOf("● Wait: resumed, n = 42")),
        )
      }
    }

    after(1) {
      check("reload during a wait: v2 loads, the line counts the run still on v1") {
        run = fire("smoke-wait", "t_short").first
        waitsEdit(original, 2)
        val line = reloadWait()
        detail = line
        all(
          expect(version("smoke-wait"), 2),
          expect(line, "✔ smoke-wait v2 loaded · 1 run still on v1"),
        )
      }
    }

    after(20) {
      check("reload during a wait: the run finishes on v1") {
        all(
          expect(run?.status to run?.version, RunStatus.DONE to 1),
          expect(drain(), listOf("● Wait: resumed, n = 42")),
        )
      }
    }

    after(1) {
      check("reload cancel: cancels the v2 run, If interrupted fires once") {
        run = fire("smoke-wait", "t_short").first
        waitsEdit(original, 3)
        val line = reloadWait(cancel = true)
        detail = line
        all(
          expect(line, "✔ smoke-wait v3 loaded · 1 run on v2 canceled"),
          expect(run?.status, RunStatus.CANCELED),
          expect(drain(), listOf("● Wait: interrupted, n = 41")),
          expect(interrupts(), 1.0),
        )
      }
    }

    after(20) {
      check("reload cancel: the canceled run never resumes") {
        expect(drain(), emptyList<String>())
      }
    }

    after(1) {
      check("player quit: cancels the player's waiting run") {
        val (r, said) = fire("smoke-wait", "t_long")
        all(
          expect(said, listOf("● Long wait: 10 minutes")),
          expect(plugin.playerQuit(TESTER.uuid), listOf(r)),
          expect(r.status, RunStatus.CANCELED),
          expect(drain(), listOf("● Wait: interrupted, n = 0")),
          expect(interrupts(), 2.0),
        )
      }
      plugin.engine.playerJoined(TESTER.uuid)
      fire("smoke-wait", "t_long")
    }

    after(1) {
      bazookaBlocks()
    }
  }

  private fun ms(m: Double): String = String.format(Locale.ROOT, "%.1f ms", m)

  private fun global(name: String, type: String = "number"): RtValue =
    plugin.saved.get(null, name, TypeRef.parse(type))

  private fun snapshot(): List<Material> =
    (-8..8).flatMap { x -> (-64..-40).flatMap { y -> (-8..24).map { z -> world.getBlockAt(x, y, z).type } } }

  companion object {
    private lateinit var TESTER: PlayerValue
  }
}
