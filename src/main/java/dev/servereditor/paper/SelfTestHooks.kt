package dev.servereditor.paper

/**
 * What a self-test phase needs from the runtime.
 */
interface SelfTestHooks {
    /** Which phase is asking. */
    val phase: Int

    /** Report one named check. */
    fun check(name: String, body: () -> String?)

    /** Extra context for the next report. */
    fun detail(text: String)

    /** Run [body] once [ticks] have passed. */
    fun after(ticks: Long, body: () -> Unit)

    /** Run [body] once [ready] holds, waiting at most [max]. */
    fun whenReady(max: Int, ready: () -> Boolean, body: (Int) -> Unit)
}
