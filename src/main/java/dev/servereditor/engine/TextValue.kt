/*
 * Wraps a plain string as a runtime value whose type is T_TEXT.
 */
package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

data class TextValue(val value: String) : RtValue { override val type: TypeRef get() = T_TEXT }
