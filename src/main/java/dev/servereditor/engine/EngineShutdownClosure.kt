package dev.servereditor.engine

// The shutdown deadline's clock, in nanoseconds.
internal object EngineShutdownClosure : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
