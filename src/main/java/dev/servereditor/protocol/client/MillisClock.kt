package dev.servereditor.protocol.client

// The link client's default clock: the wall clock in epoch ms.
internal object MillisClock : () -> Long {
    /**
     * These are epoch milliseconds of wall time, so the value can step back if the clock is reset.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
