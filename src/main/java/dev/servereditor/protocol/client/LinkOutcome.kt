package dev.servereditor.protocol.client

/**
 * Sealed, so a `when` over outcomes is checked for exhaustiveness; adding a variant breaks every
 * such `when` without an else branch until it handles the new case.
 */
sealed interface LinkOutcome {
    /** Linked to [serverId]. */
    data class Paired(val serverId: String) : LinkOutcome

    /**
     * A link attempt finished without linking, with a human-readable
     * [reason]. [why] is the category of the failure and [detail] an
     * optional raw diagnostic reason code.
     */
    data class Failed(
        val reason: String,
        val why: Why = Why.OTHER,
        val detail: String? = null,
    ) : LinkOutcome {
        enum class Why {
            /** The code was refused. */
            CODE_REFUSED,
            /** Input wasn't a code. */
            NOT_A_CODE,
            /** Network-class failure. */
            UNREACHABLE,
            /** The other side reported itself occupied. */
            BUSY,
            CANCELED,
            /**
             * Default for Failed.why, so a failure built with only a reason is filed here.
             */
            OTHER,
        }
    }

    /** A pairing was requested while already linked. */
    data object AlreadyLinked : LinkOutcome

    /** Linking is switched off. */
    data object Off : LinkOutcome

    /** Linking on but unlinked with nothing pending. */
    data object NotLinked : LinkOutcome

    /** The link was removed while waiting. */
    data object Revoked : LinkOutcome

    /** Linking on but the local relay could not be opened, with a [reason]. */
    data class LocalOnly(val reason: String) : LinkOutcome
}
