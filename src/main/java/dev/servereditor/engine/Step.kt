package dev.servereditor.engine

/** What happens once a statement has run. */
sealed interface Step {
    /** Continue with the next statement. */
    data object Next : Step

    /** Enter one slot of the current statement. */
    data class Enter(
        val slot: String,
        val again: Boolean = false,
        val provided: Map<String, RtValue> = emptyMap(),
        val stop: Boolean = false,
    ) : Step

    /** Wait [ticks] ticks before continuing. */
    data class Pause(
        val ticks: Long,
    ) : Step
}
