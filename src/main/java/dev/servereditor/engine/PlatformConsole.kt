package dev.servereditor.engine

// The error log's console: each line goes to the platform.
internal class PlatformConsole(private val platform: Platform) : (ErrorRecord, Int) -> Unit {
    /**
     * repeats is passed through unchanged, and the platform decides how to show it.
     */
    override fun invoke(record: ErrorRecord, repeats: Int) {
        platform.consoleError(record, repeats)
    }
}
