package dev.servereditor.protocol

/** A link key: kept out of every `toString()`, so logs never show it. */
class Secret(private val value: String) {
    fun reveal(): String = value

    override fun toString(): String = "Secret(****)"

    override fun equals(other: Any?): Boolean = other is Secret && other.value == value

    override fun hashCode(): Int = value.hashCode()
}
