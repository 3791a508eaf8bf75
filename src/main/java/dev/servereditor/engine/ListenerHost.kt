/*
 * Interface with two calls, listen and stop, each keyed by a trigger type string.
 */
package dev.servereditor.engine

interface ListenerHost {
    fun listen(triggerType: String)
    fun stop(triggerType: String)
}
