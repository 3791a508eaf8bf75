package dev.servereditor.protocol.client

/**
 * Times are epoch milliseconds. nextAttemptAt belongs with WAITING, and since marks entry into the
 * current state, not the latest attempt.
 */
data class LinkStatus(
    val state: State,
    /** Relay host the link is tied to, or the requested host while linking. */
    val relay: String?,
    val serverId: String?,
    val lastError: String?,
    val lastErrorAt: Long?,
    /** Epoch ms the current state was entered. */
    val since: Long,
    /** Epoch ms of the next planned attempt, while waiting. */
    val nextAttemptAt: Long?,
) {
    enum class State {
        /** Disabled. */
        OFF,
        /** Enabled but not linked. */
        UNLINKED,
        /** Pairing is in progress. */
        PAIRING,
        /** Dialing, transport not yet up. */
        CONNECTING,
        /** Transport up. */
        CONNECTED,
        /** Between attempts (until nextAttemptAt). */
        WAITING,
        /** Unlinking is in progress. */
        UNLINKING,
    }
}
