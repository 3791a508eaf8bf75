package dev.servereditor.engine

/** A point on an entity's body, identified by [id]. */
public enum class BodyPart(public val id: String) {
    FEET("feet"),
    EYES("eyes"),
    CENTER("center"),
    ;

    public companion object {
        /**
         * Returns null for an unknown id, and matching is case-sensitive.
         */
        public fun parse(id: String): BodyPart? = entries.firstOrNull { it.id == id }
    }
}
