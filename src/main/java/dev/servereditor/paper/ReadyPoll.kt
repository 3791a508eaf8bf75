package dev.servereditor.paper

import java.util.concurrent.atomic.AtomicReference

/** Reference to the polling step of [SelfTest]'s readiness wait. */
internal class ReadyPoll(
    private val ready: () -> Boolean,
    private val waited: AtomicReference<Int?>,
    private val max: Int,
    private val body: (Int) -> Unit,
    private val selfTest: SelfTest,
) : () -> Unit {
    /**
     * Each call runs one poll step, and the same waited reference goes to every step, so its state
     * carries across calls.
     */
    override fun invoke() = selfTest.whenReadyPoll(ready, waited, max, body)
}
