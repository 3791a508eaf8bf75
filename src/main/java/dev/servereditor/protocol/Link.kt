package dev.servereditor.protocol

/** Constants and id formats of the link protocol. */
object Link {
    /** Protocol version. */
    const val PROTOCOL = 1

    /** Size limit of a single message, in bytes. */
    const val MAX_MESSAGE_BYTES = 1 shl 20 // 1 MiB

    /** Size limit of one script's source, in bytes. */
    const val MAX_SCRIPT_BYTES = 512 * 1024

    /** Limit on the number of scripts. */
    const val MAX_SCRIPTS = 1000

    /** Message ids. */
    val MESSAGE_ID = Regex("[A-Za-z0-9._:-]{1,64}")

    /** Script ids: lowercase, no separators, no dots, no leading dash. */
    val SCRIPT_ID = Regex("[a-z0-9][a-z0-9_-]{0,63}")

    /** Lowercase hex SHA-256. */
    val SHA256 = Regex("[0-9a-f]{64}")

    /** A pairing code. */
    val PAIRING_CODE = Regex("[A-Za-z0-9-]{4,64}")
}
