/*
 * Value kinds, each with a string id that parse maps back to its constant.
 */
package dev.servereditor.graph

enum class ValueType(val id: String) {
    NUMBER("number"),
    TEXT("text"),
    BOOLEAN("boolean"),
    PLAYER("player"),
    ENTITY("entity"),
    LOCATION("location"),
    ITEM("item"),
    LIST("list"),
    VARIABLE("variable");

    companion object {
        /**
         * Unmatched ids throw instead of yielding null.
         */
        fun parse(id: String): ValueType =
            entries.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("unknown value type '$id'")
    }
}
