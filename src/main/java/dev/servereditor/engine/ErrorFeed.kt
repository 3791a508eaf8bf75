package dev.servereditor.engine

/** Read access to recorded errors, with a way to listen for new ones. */
interface ErrorFeed {
    fun records(): List<ErrorRecord>
    /**
     * The returned handle is AutoCloseable, so a subscription can be scoped with use.
     */
    fun subscribe(listener: (ErrorRecord) -> Unit): AutoCloseable
}
