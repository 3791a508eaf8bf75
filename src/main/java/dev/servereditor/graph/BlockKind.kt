package dev.servereditor.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON uses the SerialName strings, so renaming constants keeps saved data readable.
 */
@Serializable
public enum class BlockKind {
    @SerialName("trigger")
    TRIGGER,

    // No returned value
    @SerialName("statement")
    STATEMENT,

    // Returns a value
    @SerialName("value")
    VALUE,
}
