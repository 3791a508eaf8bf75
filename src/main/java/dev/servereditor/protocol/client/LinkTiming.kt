package dev.servereditor.protocol.client

/**
 * Timings and limits used by the link: heartbeat, silence, auth, poll,
 * stable and unlink durations, pairing attempts and backoff bounds.
 */
data class LinkTiming(
    val heartbeatMs: Long = 25_000,
    val silenceMs: Long = 60_000,
    val authTimeoutMs: Long = 15_000,
    val pollMs: Long = 2_000,
    val stableMs: Long = 30_000,
    val unlinkTimeoutMs: Long = 15_000,
    val pairAttempts: Int = 5,
    val backoffBaseMs: Long = 1_000,
    val backoffMaxMs: Long = 60_000,
    /** Minimum gap between regions reads. */
    val regionsMinGapMs: Long = 1_000,
)
