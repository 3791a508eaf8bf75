package dev.servereditor.engine

// The engine's default clock: the wall clock in millis.
internal object MillisClock : () -> Long {
    /**
     * This is wall time, so it can step back or jump if the system clock is reset.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
