/*
 * Wraps a Double as a runtime value typed T_NUMBER.
 */
package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

data class NumberValue(val value: Double) : RtValue {
  override val type: TypeRef
    get() = T_NUMBER
}
