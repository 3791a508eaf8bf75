package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

/**
 * The script's values. [RtValue.type] is the editor's [TypeRef].
 */
sealed interface RtValue {
    /**
     * For values that are not players or entities, describe() prints this type.
     */
    val type: TypeRef
}
