/*
 * Holds a list of runtime values, typed as LIST with the optional element type.
 */
package dev.servereditor.engine

import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType

data class ListValue(val items: List<RtValue>, val of: ValueType? = null) : RtValue {
    override val type: TypeRef get() = TypeRef(ValueType.LIST, of)
}
