package dev.servereditor.engine

/** How an attempted action turned out. */
public enum class ActionOutcome {
    DONE,
    REFUSED,
    NOTHING,
    FAILED,
    IGNORED,
}
