package dev.servereditor.engine

/**
 * What tripped a script's breaker: the hits inside the window, and the error that tipped it over.
 */
data class DisabledScript(
    val scriptId: String,
    val version: Int,
    /** The tick at which the script was disabled. */
    val tick: Long,
    /** The clock time at which the script was disabled. */
    val timeMillis: Long,
    val hits: Int,
    val windowSeconds: Long,
    val lastHit: RuntimeError,
)
