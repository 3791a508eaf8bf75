package dev.servereditor.engine

// The error log's console: each line goes to the platform.
internal class EngineErrorsClosure(private val receiver: Platform) : (ErrorRecord, Int) -> Unit {
    override fun invoke(record: ErrorRecord, repeats: Int) {
        receiver.consoleError(record, repeats)
    }
}
