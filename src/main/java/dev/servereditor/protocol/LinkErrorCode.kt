/*
 * Holds twelve enum constants; their declared order sets each ordinal, so reordering or inserting
 * one shifts the ordinals of those after it.
 */
package dev.servereditor.protocol

/** Error codes of the link protocol. */
enum class LinkErrorCode {
    BAD_MESSAGE,

    TOO_LARGE,

    UNKNOWN_TYPE,

    UNSUPPORTED_VERSION,

    UNAUTHORIZED,

    RATE_LIMITED,

    DUPLICATE_ID,

    NOT_FOUND,

    TOO_MANY_SCRIPTS,

    INTERNAL,

    PAIRING_CODE_INVALID,

    TOKEN_INVALID,
}
