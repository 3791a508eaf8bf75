package dev.servereditor.engine

import java.util.UUID

/**
 * One script execution. Internal engine state; does not survive server restarts.
 */
class Run(
    val id: Long,
    val script: LoadedScript,
    val locals: MutableMap<String, RtValue>,
    val provided: Map<String, RtValue>,
    val world: String?,
    val interrupt: Boolean = false,
    val event: EventHandle? = null,
) {
    /**
     * The last element is the innermost frame; lookup and visibleProvided both let later frames
     * override earlier ones and the run's own inputs.
     */
    val frames = ArrayDeque<Frame>()

    /** Instruction budget consumed so far. */
    var instructions: Int = 0
        internal set
    var status: RunStatus = RunStatus.READY
        internal set

    // Set by the engine when aborting
    var error: RuntimeError? = null
        internal set

    // Scheduler bookkeeping
    /** When a paused run resumes. */
    var resumeAt: Long = 0L
        internal set
    /** UUID a paused run waits for. */
    var waitingFor: UUID? = null
        internal set
    // Fairness: this run already received its share of the tick's budget
    var yielded: Boolean = false
        internal set

    /** Script version the run executes. */
    val version: Int get() = script.version

    /** UUID of the player who started the run, if there is one. */
    val starter: UUID?
        get() = (provided["player"] as? PlayerValue)?.uuid

    /**
     * Resolves an engine-provided input, following the call stack from the innermost frame
     * outward.
     */
    internal fun lookup(name: String): RtValue? {
        // Walk from the last frame down so the innermost binding of a name wins over outer frames.
        for (i in frames.indices.reversed()) {
            frames[i].provided[name]?.let { return it }
        }
        // Only reached when no frame binds the name; null if the run lacks it too.
        return provided[name]
    }

    /** Merged input set visible to the current frame. */
    internal fun visibleProvided(): Map<String, RtValue> =
        frames.fold(provided) { acc, f -> acc + f.provided }
}

// Error codes that count as limit violations.
internal val LIMIT_CODES = setOf(
    ErrorCode.INSTRUCTION_LIMIT,
    ErrorCode.LOOP_LIMIT,
    ErrorCode.DEFERRED_LIMIT,
    ErrorCode.ENTITY_LIMIT,
    ErrorCode.RUN_LIMIT,
    ErrorCode.EXPLOSION_LIMIT,
)
