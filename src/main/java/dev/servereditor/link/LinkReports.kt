/*
 * Turns engine values (integration states, saved regions, load issues, error records, load
 * results, limits and live runs) into protocol objects for the wire. Every function is a pure
 * mapping with no shared state, so they can be called in any order. Enum values go out by their
 * name strings. The run panel is built from the live runs together with a caller-supplied
 * current-version lookup and the set of disabled script ids.
 */
package dev.servereditor.link

import dev.servereditor.engine.ErrorRecord
import dev.servereditor.engine.IntegrationState
import dev.servereditor.engine.Limits
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.Region
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.graph.Issue
import dev.servereditor.protocol.IntegrationInfo
import dev.servereditor.protocol.LoadIssue
import dev.servereditor.protocol.RegionInfo
import dev.servereditor.protocol.RegionSize
import dev.servereditor.protocol.RunCaps
import dev.servereditor.protocol.RunsListData
import dev.servereditor.protocol.RunsScript
import dev.servereditor.protocol.RunsVersion
import dev.servereditor.protocol.WireErrorRecord
import dev.servereditor.protocol.client.LoadOutcome
import kotlin.comparisons.reverseOrder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stateless conversions from engine values to wire reports.
 */
object LinkReports {

  /** Integrations in stable name order, in wire form. */
  fun integrations(states: List<IntegrationState>): List<IntegrationInfo> =
    states
      .sortedBy { it.name }
      .map {
        // Sorting by name first makes the output order independent of the input order; the fields
        // are copied across unchanged.
        IntegrationInfo(
          name = it.name,
          installed = it.installed,
          ready = it.ready,
          version = it.version,
          problem = it.problem,
        )
      }

  /** Own saved regions in wire form. */
  fun ownRegions(regions: List<Region>): List<RegionInfo> =
    regions.map {
      // The source is the same fixed literal for every region, and the three axis sizes are packed
      // into one RegionSize.
      RegionInfo(
        source = "server-editor",
        name = it.name,
        world = it.world,
        size = RegionSize(it.sizeX, it.sizeY, it.sizeZ),
      )
    }

  /** An engine issue in wire form, tagged with its script id. */
  fun issue(scriptId: String, i: Issue): LoadIssue =
    LoadIssue(
      severity = i.severity.name,
      code = i.code.name,
      scriptId = scriptId,
      message = i.message,
      blockId = i.blockId,
      input = i.input,
      slot = i.slot,
    )

  /**
   * Converts an error record to wire form, sending severity and code as enum names and carrying
   * the repeat count and first and last times through unchanged.
   */
  fun wire(r: ErrorRecord): WireErrorRecord =
    WireErrorRecord(
      id = r.id,
      time = r.time,
      lastTime = r.lastTime,
      severity = r.severity.name,
      code = r.code.name,
      scriptId = r.scriptId,
      version = r.version,
      blockId = r.blockId,
      input = r.input,
      message = r.message,
      count = r.count,
    )

  /** LoadResult in wire form. */
  fun outcome(r: LoadResult, disabled: Boolean): LoadOutcome {
    // The order of the branches sets precedence: a result with ok false and changed true reports
    // "failed", not "loaded".
    val status = when {
      !r.ok -> "failed"
      r.changed -> "loaded"
      else -> "unchanged"
    }
    // Issues are only sent for changed or failed loads.
    val issues = if (r.changed || !r.ok) r.issues.map { issue(r.id, it) } else emptyList()
    // The version is null when the result has no current entry.
    return LoadOutcome(
      id = r.id,
      status = status,
      version = r.current?.version,
      issues = issues,
      disabled = disabled,
    )
  }

  /** Limits as a wire object. */
  fun limits(l: Limits): JsonObject = buildJsonObject {
    // Each hyphenated key is the wire name for one Limits field, and its value is copied
    // unchanged.
    put("instructions-per-run", l.instructionsPerRun)
    put("instructions-per-tick", l.instructionsPerTick)
    put("loop-iterations", l.loopIterations)
    put("deferred-runs-per-script", l.deferredPerScript)
    put("instructions-if-interrupted", l.interruptInstructions)
    put("if-interrupted-per-tick", l.interruptPerTick)
    put("entities-per-script", l.entitiesPerScript)
    put("entities-total", l.entitiesTotal)
    put("entity-spawns-per-tick", l.spawnsPerTick)
    put("item-drops-per-tick", l.itemDropsPerTick)
    put("live-runs-per-script", l.liveRunsPerScript)
    put("live-runs-per-player", l.liveRunsPerPlayer)
    put("explosion-max-power", l.explosionMaxPower)
    put("explosions-per-tick", l.explosionsPerTick)
  }

  /**
   * Run panel data. Every script with live runs appears, and every disabled
   * script too, sorted by id; each script's runs are grouped by version,
   * newest first.
   */
  fun runs(
    live: List<Run>,
    current: (String) -> Int?,
    disabled: Set<String>,
    cleanups: Int,
    limits: Limits,
  ): RunsListData {
    // Merges ids from live runs and disabled scripts, and distinct drops a script that appears in
    // both. For example, live runs for b, a, b and disabled {c, a} give [a, b, c].
    val ids = (live.map { it.script.id } + disabled).distinct().sorted()
    val caps = RunCaps(
      perScript = limits.liveRunsPerScript,
      perPlayer = limits.liveRunsPerPlayer,
    )
    return RunsListData(
      caps = caps,
      cleanups = cleanups,
      scripts = ids.map { id ->
        val ofScript = live.filter { it.script.id == id }
        // A null current(id) passes through as is. Each id rescans the whole live list.
        RunsScript(
          id = id,
          current = current(id),
          live = ofScript.size,
          disabled = id in disabled,
          versions = ofScript.groupBy { it.version }.toSortedMap(reverseOrder())
            .map { (v, rs) ->
              val yielded = rs.count { it.yielded }
              // Any run that is waiting for something counts as loading, whatever its status.
              val loading = rs.count { it.waitingFor != null }
              // Paused counts only PAUSED runs that are neither loading nor yielded. For example,
              // five runs split as 1 yielded, 1 waiting, 2 plain paused and 1 other give pending 5
              // - 2 - 1 - 1 = 1.
              val paused = rs.count { it.status == RunStatus.PAUSED && it.waitingFor == null && !it.yielded }
              // Whatever is not paused, yielded or loading is a deferred part still pending.
              RunsVersion(
                version = v,
                paused = paused,
                yielded = yielded,
                loading = loading,
                pending = rs.size - paused - yielded - loading,
              )
            },
        )
      },
    )
  }
}
