package dev.servereditor.engine

// The engine's default clock: the wall clock in millis.
internal object EngineClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
