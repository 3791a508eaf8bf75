/*
 * Wraps a Boolean as a runtime value typed T_BOOLEAN.
 */
package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

data class BooleanValue(
    val value: Boolean,
) : RtValue {
    override val type: TypeRef get() = T_BOOLEAN
}
