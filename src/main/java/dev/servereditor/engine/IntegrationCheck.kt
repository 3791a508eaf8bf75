/*
 * Reports a named plugin's integration state; the companion's fixed checks mark none, all, or only
 * the listed names ready.
 */
package dev.servereditor.engine

fun interface IntegrationCheck {
    fun state(name: String): IntegrationState

    companion object {
        val NONE = IntegrationCheck { IntegrationState.absent(it) }
        /**
         * Names match exactly, case included; any unlisted name is reported as not installed.
         */
        fun of(vararg ready: String) = IntegrationCheck { name ->
            if (name in ready) IntegrationState.ready(name) else IntegrationState.absent(name)
        }
        val ALL_READY = IntegrationCheck { IntegrationState.ready(it) }
    }
}
