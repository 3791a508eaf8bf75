package dev.servereditor.engine

/**
 * Handle for an event invocation.
 *
 * Tracks whether the event was canceled and whether handling has finished.
 */
abstract class EventHandle {

    var finished = false
        /**
         * Only finish() sets this, and never clears it.
         */
        private set

    var canceled = false
        private set

    fun cancel() {
        // Repeat calls return early, so onCancel runs at most once, and canceled already reads
        // true while it runs.
        if (canceled) return
        canceled = true
        onCancel()
    }

    protected abstract fun onCancel()

    open fun autoPickup(player: PlayerValue, experience: Boolean): Boolean = false

    /** Runs [onFinish] once and marks the handle finished, even if [onFinish] throws. */
    fun finish() {
        if (finished) return
        try {
            onFinish()
        } finally {
            finished = true
        }
    }

    protected open fun onFinish() {}
}
