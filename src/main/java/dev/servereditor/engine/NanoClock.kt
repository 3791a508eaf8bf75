package dev.servereditor.engine

// The shutdown deadline's clock, in nanoseconds.
internal object NanoClock : () -> Long {
    /**
     * This clock is monotonic, so a deadline is not moved by wall clock changes; compare only
     * differences.
     */
    override fun invoke(): Long = System.nanoTime()
}
