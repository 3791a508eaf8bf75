package dev.servereditor.graph

import kotlinx.serialization.Serializable

/**
 * A reference to a (possibly list) type: `number`, `entity`, or `list<entity>`.
 *
 * Serializes as a single string.
 */
@Serializable(with = TypeRefSerializer::class)
data class TypeRef(val base: ValueType, val of: ValueType? = null) {
    /**
     * Must stay the exact text parse reads back; a list without an element type prints only its
     * base id.
     */
    override fun toString(): String =
        if (of != null) "list<${of.id}>" else base.id

    /**
     * Whether a value of type [source] may flow into a port of this type.
     * An entity port also accepts players, and a list without an element type
     * accepts any list (as does any list given a list without an element type).
     */
    fun accepts(source: TypeRef): Boolean = when (base) {
        ValueType.ENTITY -> source.base == ValueType.ENTITY || source.base == ValueType.PLAYER
        // Recursion goes one level deep, because parse never builds a list whose element type is a
        // list.
        ValueType.LIST -> source.base == ValueType.LIST &&
            (of == null || source.of == null || TypeRef(of).accepts(TypeRef(source.of)))
        else -> base == source.base
    }

    companion object {
        fun parse(s: String): TypeRef {
            val m = Regex("""list<(\w+)>""").matchEntire(s)
            if (m == null) return TypeRef(ValueType.parse(s))
            val of = ValueType.parse(m.groupValues[1])
            // Nested lists and variable elements are refused here, so decoding rejects them.
            require(of != ValueType.LIST && of != ValueType.VARIABLE) {
                "list<${of.id}> is not allowed"
            }
            return TypeRef(ValueType.LIST, of)
        }
    }
}
