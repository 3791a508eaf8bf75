package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

import java.util.UUID

/** Runtime player value (type `player`). */
data class PlayerValue(val uuid: UUID, val name: String) : RtValue {
    /**
     * Every player value reports the same type, whatever its uuid or name.
     */
    override val type: TypeRef
        get() = T_PLAYER
}
